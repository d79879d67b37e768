/*
 * Hosts the app screen in a plain FrameLayout and, on creation, sets up the shared app context,
 * screen metrics and ad delegates, so that ad views can then be placed into that layout.
 */
package com.sf.flat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sf.flat.da.DAConfig;
import com.sf.flat.da.DAManager;
import com.sf.flat.support.utils.XFramework;

public class MainActivity extends Activity {
    private FrameLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
        XFramework.init(this);
        DAConfig.init(this);
        DAManager.getInstance().bindActivity(this);
    }

    public void addBannerView(View view, ViewGroup.LayoutParams params) {
        // Each call stacks another child over the earlier ones, and nothing here removes them.
        mLayout.addView(view, params);
    }
}
