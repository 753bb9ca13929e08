/*
 * Shows a screen with one button that opens the game web activity at a fixed local network
 * address. The loading and error callbacks are left empty.
 */
package com.telvatia.jhzlsy.yw;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;

import com.telvatia.jhzlsy.yw.base.BaseMvpActivity;
import com.telvatia.jhzlsy.yw.webview.GameWebX5;

public class MainActivity extends BaseMvpActivity {


    @BindView(R.id.forum_context)
    Button mBtnOpenGame;



    @Override
    public void initView() {
        Log.e("test", "Button -----  " + mBtnOpenGame);
        // mBtnOpenGame is set by ButterKnife before initView runs. Clicking it hands the address
        // to GameWebX5 through its startActivity helper.
        mBtnOpenGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameWebX5.startActivity(MainActivity.this, "http://192.168.0.132:7456");
            }
        });

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onError(Throwable throwable) {

    }

}
