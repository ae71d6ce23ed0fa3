/*
 * Routes a PreferenceActivity's content view, menu inflater, title and action bar through an
 * AppCompatDelegate, so that a preference screen gets a support ActionBar. Every override forwards
 * to one shared delegate, and the lifecycle callbacks call it in a fixed order relative to super.
 * Subclasses use getSupportActionBar instead of the platform action bar.
 */
package app.compat;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A {@link PreferenceActivity} that has been compatiblized.
 * 
 */
public abstract class CompatPreferenceActivity extends PreferenceActivity
{
	/**
	 * Created lazily by getDelegate and kept for the activity's lifetime, so every forwarded call
	 * reaches the same delegate.
	 */
	private AppCompatDelegate delegate;

	private AppCompatDelegate getDelegate()
	{
		if (delegate == null)
		{
			// The null callback means the delegate reports no events back to this activity through
			// a callback.
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	@Override
	public void addContentView(final View view, final LayoutParams params)
	{
		getDelegate().addContentView(view, params);
	}

	public ActionBar getSupportActionBar()
	{
		return getDelegate().getSupportActionBar();
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu()
	{
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// The view factory must be installed and the delegate created before super.onCreate,
		// because super may inflate views or set content that the delegate has to handle.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		// Platform teardown runs first, and then the delegate releases its own state.
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(final CharSequence title, final int color)
	{
		super.onTitleChanged(title, color);
		// Keeps the support action bar title in step with the platform title.
		getDelegate().setTitle(title);
	}

	@Override
	public void setContentView(final int layoutResID)
	{
		// Content goes through the delegate, so it sits in the layout the delegate manages
		// together with its action bar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(final View view)
	{
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(final View view, final LayoutParams params)
	{
		getDelegate().setContentView(view, params);
	}

}
