/*
 * Base activity that runs a fixed onCreate sequence: it sets the subclass layout when the id is
 * positive, shows the action bar's up arrow, then calls initView before initData so data setup can
 * use the views. It also reports pause and resume to StatAgent and closes on the home button.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import co.mellevel.lib.stat.StatAgent;

public abstract class BaseStatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        // A subclass returning 0 or less gets no content view from here.
        if (layoutId > 0) {
            setContentView(layoutId);
        }
        setupActionBar();
        initView();
        initData();
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    protected void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
