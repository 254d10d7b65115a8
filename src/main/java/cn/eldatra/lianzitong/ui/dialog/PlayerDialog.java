/*
 * Plays one audio or video source full screen with ExoPlayer, either streamed from an HTTP URL or
 * read from a local file. The source is built in the constructor. The player is created when the
 * player view is attached to a window, then prepared with that source, and it is released when the
 * view detaches. Playback end or a playback error closes the dialog one second later, and the back
 * icon closes it at once.
 */
package cn.eldatra.lianzitong.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.eldatra.lianzitong.ui.R;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.File;

public class PlayerDialog extends Dialog implements ViewTreeObserver.OnWindowAttachListener, View.OnClickListener, Player.EventListener {
    private Handler handler;
    private PlayerView player_view;
    private SimpleExoPlayer player;
    private String title;
    private MediaSource source;

    public PlayerDialog(Context context, String title, String url) {
        super(context, R.style.Theme_FullScreen);
        // Bound to the constructing thread's looper; it runs the delayed cancel calls.
        handler = new Handler();
        this.title = title;
        source = buildHttpMediaSource(Uri.parse(url));
    }

    public PlayerDialog(Context context, String title, File file) {
        super(context, R.style.Theme_FullScreen);
        handler = new Handler();
        this.title = title;
        // The path has no scheme, which DefaultDataSource reads as a local file.
        source = buildDataMediaSource(Uri.parse(file.getAbsolutePath()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_player);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(title);
        player_view = findViewById(R.id.player);
        // Player setup waits until the view joins a window; see onWindowAttached.
        player_view.getViewTreeObserver().addOnWindowAttachListener(this);
    }

    @Override
    public void onWindowAttached() {
        // The player is created only on the first attach; setPlayWhenReady(true) makes it start as
        // soon as it is prepared.
        if (player == null) {
            //提供了获取default render用来处理每种类型的媒体数据（text、metadata、video、audio）
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
            //控制播放操作中的track选择
            DefaultTrackSelector trackSelector = new DefaultTrackSelector();
            //默认加载控制
            DefaultLoadControl loadControl = new DefaultLoadControl();
            //实例化exoplayer
            player = ExoPlayerFactory.newSimpleInstance(getContext(), renderersFactory, trackSelector, loadControl);
            //player view和player关联
            player_view.setPlayer(player);
            //监听状态
            player.addListener(this);
            //设置状态
            player.setPlayWhenReady(true);
            player.seekToDefaultPosition(); //跳到默认的播放位置
        }

        // 为当前播放资源准备mediaSource
        player.prepare(source, false, true);
    }

    @Override
    public void onWindowDetached() {
        // Releases the player when the view leaves the window, such as when the dialog is
        // dismissed.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            cancel();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE: {
                if (player.getPlaybackError() != null) { // 播放失败
                    // Idle is also the state before prepare, so only an idle state that carries a
                    // playback error closes the dialog.
                    handler.postDelayed(this::cancel, 1000);
                }
                break;
            }
            case Player.STATE_ENDED: { // 播放结束
                handler.postDelayed(this::cancel, 1000);
                break;
            }
        }
    }

    /**
     * Builds a progressive, single-stream source over HTTP; the string is the user agent sent with
     * requests.
     */
    private MediaSource buildHttpMediaSource(Uri uri) {
        //1. 创建一个默认的 HttpDataSourceFactory
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer-codelab");
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }

    /**
     * DefaultDataSourceFactory covers local files as well as other URI schemes, and uses the same
     * user agent for HTTP.
     */
    private MediaSource buildDataMediaSource(Uri uri) {
        // 构建DataSource.Factory对象
        DataSource.Factory factory = new DefaultDataSourceFactory(getContext(), "exoplayer-codelab");
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
    }
}
