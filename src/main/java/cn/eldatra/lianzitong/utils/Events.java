package cn.eldatra.lianzitong.utils;

import com.midera.tqlpencomm.Dot;

import java.util.ArrayList;

/**
 * The events posted on the EventBus between the application, the pen and the screens.
 */
public class Events {

    public static class DeviceConnecting {
        /**
         * The pen being connected, named by the same name and address the search returns.
         */
        public String name, address;

        public DeviceConnecting(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    public static class DeviceConnected {
    }

    public static class DeviceDisconnected {
    }

    public static class ReceiveDeviceName {
        public String name;

        public ReceiveDeviceName(String name) {
            this.name = name;
        }
    }

    /**
     * muted is false when the battery has just fallen to a warning threshold.
     */
    public static class ReceiveDeviceBattery {
        public int battery;
        public boolean muted;

        public ReceiveDeviceBattery(int battery, boolean muted) {
            this.battery = battery;
            this.muted = muted;
        }
    }

    /**
     * A live dot, in form units, with the stroke it belongs to so far.
     */
    public static class ReceiveDot {
        /**
         * x and y are the dot's position in form units; dot keeps the pen's raw values.
         */
        public float x, y;
        public Dot dot;
        public ArrayList<String> stroke;

        public ReceiveDot(float x, float y, Dot dot, ArrayList<String> stroke) {
            this.x = x;
            this.y = y;
            this.dot = dot;
            this.stroke = stroke;
        }
    }

    public static class ReceiveOffline {
    }

    /**
     * Once finished is true, BaseActivity closes its progress dialog and asks for the pen's
     * offline data to be deleted.
     */
    public static class ReceiveOfflineProgress {
        public boolean finished;
        /**
         * The value goes straight into a horizontal ProgressDialog, whose maximum is left at its
         * default.
         */
        public int progress;

        public ReceiveOfflineProgress(boolean finished, int progress) {
            this.finished = finished;
            this.progress = progress;
        }
    }

    /**
     * A null message clears an earlier error.
     */
    public static class ReceiveError {
        public String message;

        public ReceiveError(String message) {
            this.message = message;
        }
    }

    /**
     * App closes every open screen and opens the login screen.
     */
    public static class UserLogout {
    }

    public static class Close {
    }
}
