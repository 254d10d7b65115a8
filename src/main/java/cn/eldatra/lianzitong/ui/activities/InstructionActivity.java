/*
 * Shows the static instruction layout; any view whose click reaches onClick closes the screen like
 * the back key.
 */
package cn.eldatra.lianzitong.ui.activities;

import android.os.Bundle;
import android.view.View;

import cn.eldatra.lianzitong.ui.BaseActivity;
import cn.eldatra.lianzitong.ui.R;

/**
 * The app's instructions, with a back button.
 */
public class InstructionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
    }

    public void onClick(View v) {
        onBackPressed();
    }
}
