package avi.matchmaker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout and the action bar with Up, reports the screen to
 * analytics and loads the interstitial a moment after the screen starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	// The app has no custom window colour to apply.
	protected abstract boolean getHandleCustomWindowColor();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (isToolbarEnabled()) {
			bar.show();
		} else {
			bar.hide();
		}
		bar.setDisplayHomeAsUpEnabled(isParentReachable());
		Analytics.logScreen(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	public void onDelayedAdLoad() {
		MatchmakerApplication.interstitialHelper.load();
	}

	protected void setToolbarTitle(int titleId) {
		getSupportActionBar().setTitle(titleId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up returns to the parent screen, to the instance in the back stack if there is one.
		if (item.getItemId() == android.R.id.home) {
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
