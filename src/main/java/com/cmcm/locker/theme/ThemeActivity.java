/*
 * Shows a theme's preview pictures over a blurred wallpaper, and on back press offers an exit
 * dialog that applies the theme when the locker app is installed or sends the user to the store.
 * onCreate reads and clears the new-user preference, reads the "from_locker" extra, binds the
 * title, version, author and preview pictures, builds the dialog, installs a crash handler and
 * starts the background load. Dialog events are reported with an event code and locker status. The
 * open report goes out once per instance, on the first onStop or crash. Applying the theme also
 * sets the bundled wallpaper, scaled and cropped to the screen and tiled when the launcher asks
 * for a wider image.
 */
package com.cmcm.locker.theme;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cmcm.locker.util.IntentHelper;
import com.cmcm.locker.blur.BitmapLoadTask;
import com.cmcm.locker.blur.ExecutorHolder;
import com.cmcm.locker.preview.ThemeDialog;
import com.cmcm.locker.theme.base.BaseThemeActivity;
import com.cmcm.locker.theme.base.ThemeStateHolder;
import com.cmcm.locker.theme.core.ThemeApplication;
import com.cmcm.locker.theme.l450000935.R;
import com.cmcm.locker.themereport.ThemeApkOpenReport;
import com.cmcm.locker.themereport.ThemePopupReport;
import com.beldezo.prefs.ThemePreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ThemeActivity extends BaseThemeActivity
{
	/**
	 * Created in onCreate; onBackPressed relies on it being non-null.
	 */
	private ThemeDialog exitDialog;
	/**
	 * Set from the "from_locker" intent extra; when true, back press skips the exit dialog.
	 */
	private boolean fromLocker;
	/**
	 * Holds the new-user flag as read in onCreate, because the stored preference is cleared
	 * straight after; it is passed to the open report.
	 */
	protected boolean needsReport;
	// 避免多次调用上报代码
	private boolean reported = false;
	/**
	 * The default handler that was installed before onCreate replaced it; it is restored in
	 * onDestroy.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * Reporting is wrapped in its own try so a failing report still lets the crash reach the
	 * previous handler; if there was none, nothing further is called here.
	 */
	private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler()
	{
		@Override
		public void uncaughtException( Thread thread, Throwable ex )
		{
			try {
				reportChannel();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			if ( previousHandler != null ) {
				previousHandler.uncaughtException( thread, ex );
			}
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Must be read before the next line clears the preference, otherwise it would always be
		// false.
		needsReport = ThemePreferences.getInstance( this ).isLockerNewUser();
		ThemePreferences.getInstance( this ).setLockerNewUser( false );
		parseIntent( getIntent() );
		String title = getResources().getString( R.string.theme_title );
		String version = getResources().getString( R.string.app_version_name );
		String author = getResources().getString( R.string.theme_author );
		themeDetail.bindThemes( title, version, author, loadDrawables() );

		boolean lockerInstalled = isLockerInstalled();
		// The dialog gets the locker-installed state as it is at creation time.
		exitDialog = new ThemeDialog( this, lockerInstalled );
		exitDialog.setQuitListener( new DialogCallback( this ) );
		// Resets the once-per-instance guard used by reportChannel.
		reported = false;
		// Replaces the process-wide default handler so a crash still sends the open report, then
		// hands the crash on to the previous handler; onDestroy puts that handler back.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler( uncaughtHandler );
		loadBackground();
	}

	/**
	 * Sets the blurred wallpaper drawable at once, then decodes the bundled wallpaper at a quarter
	 * of its width and height (1080x1920 becomes 270x480, a sixteenth of the pixels) and hands it
	 * to a BitmapLoadTask with the cache path.
	 */
	private void loadBackground()
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 4;
		Drawable backgroundDrawable = getBlurWallpaper();

		// setBackground exists only from API 16; older versions use setBackgroundDrawable.
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN )
		{
			themeDetail.setBackground( backgroundDrawable );
		}
		else
		{
			themeDetail.setBackgroundDrawable( backgroundDrawable );
		}
		
		Bitmap backgroundButton = BitmapFactory.decodeResource( getResources(), R.drawable.wallpaper, opt );
		BitmapLoadTask task = new BitmapLoadTask( themeDetail, ExecutorHolder.getCachePath() );
		task.execute( backgroundButton );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		// Re-reads the extra so fromLocker follows the latest intent, not only the first one.
		parseIntent( intent );
	}

	private void parseIntent( Intent intent )
	{
		// A null intent leaves the previous fromLocker value unchanged.
		if ( intent != null ) {
			fromLocker = intent.getBooleanExtra( "from_locker", false );
		}
	}

	private void applyAndExit()
	{
		// If canApply refuses, nothing happens and the activity stays open.
		if ( canApply( getLockerState() ) ) {
			applyTheme();
			setWallpaper();
			finish();
		}
	}

	/**
	 * Makes theme application through the base class also set the wallpaper.
	 */
	@Override
	protected void onApplyTheme()
	{
		setWallpaper();
	}

	private void dismissAndFinish()
	{
		exitDialog.dismiss();
		finish();
	}

	private boolean isLockerInstalled()
	{
		// Checked on each call, not cached, so it reflects installs made while the activity is
		// open.
		return IntentHelper.isPackageInstalled( this, "com.cmcm.locker" );
	}

	@Override
	protected List<Drawable> loadDrawables()
	{
		List<Drawable> images = new ArrayList<Drawable>();
		images.add( getResources().getDrawable( R.drawable.gp_pic1 ) );
		images.add( getResources().getDrawable( R.drawable.gp_pic2 ) );
		images.add( getResources().getDrawable( R.drawable.gp_pic3 ) );
		return images;
	}

	@Override
	protected String getThemeName()
	{
		return getPackageName();
	}

	/**
	 * Builds a store link for the locker package whose referrer carries this theme's id.
	 */
	@Override
	protected String getChannelName()
	{
		return "https://play.google.com/store/apps/details?id=com.cmcm.locker&referrer=utm_source%3D" + getThemeId();
	}

	@Override
	protected boolean isEnabled()
	{
		return true;
	}

	@Override
	protected String getThemeId()
	{
		// The theme_tag integer resource as a decimal string; it keys every report and the store
		// referrer.
		return String.valueOf( getResources().getInteger( R.integer.theme_tag ) );
	}

	@Override
	protected void bindState( ThemeStateHolder holder )
	{
		holder.setIcon( BitmapFactory.decodeResource( getResources(), R.drawable.main_icon ) );
	}

	protected boolean isAutoDismiss()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		// With the dialog showing, back reports event 4, dismisses it and runs the default back
		// action.
		if ( exitDialog.isShowing() ) {
			reportDialogHidden();
			exitDialog.dismiss();
			super.onBackPressed();
		}
		else if ( !fromLocker ) {
			showExitDialog();
		}
		else {
			super.onBackPressed();
		}
	}

	private void showExitDialog()
	{
		// The guard means event 1 is reported only when the dialog actually appears, not on
		// repeated calls.
		if ( !exitDialog.isShowing() ) {
			exitDialog.show();
			reportDialogShown();
		}
	}

	private void reportDialogShown()
	{
		ThemePopupReport.reportPopup( getLockerStatus(), ( byte ) 1, getThemeId() );
	}

	private void reportDialogHidden()
	{
		ThemePopupReport.reportPopup( getLockerStatus(), ( byte ) 4, getThemeId() );
	}

	/**
	 * Status 1 when the locker package is installed and 2 when it is not; it is sent with every
	 * popup report.
	 */
	private byte getLockerStatus()
	{
		return isLockerInstalled() ? ( byte ) 1 : ( byte ) 2;
	}

	/**
	 * Routes the dialog's buttons: cancel reports event 2 and closes the activity; confirm reports
	 * event 3, then applies the theme if the locker is installed, or opens the store and closes
	 * otherwise.
	 */
	static class DialogCallback implements ThemeDialog.ThemeDialogListener
	{
		private WeakReference<ThemeActivity> activityRef;
		private ThemeActivity activity;

		DialogCallback( ThemeActivity activity )
		{
			activityRef = new WeakReference<ThemeActivity>( activity );
			// Takes the activity from the weak reference once, at construction, and keeps it in a
			// plain field.
			this.activity = activityRef.get();
		}

		@Override
		public void onCancel()
		{
			// With no activity, the callback does nothing and sends no report.
			if ( activity != null ) {
				reportCancel();
				activity.dismissAndFinish();
			}
		}

		@Override
		public void onConfirm()
		{
			if ( activity != null ) {
				reportConfirm();

				// Installation is checked again here rather than using the value the dialog was
				// created with.
				if ( activity.isLockerInstalled() ) {
					activity.applyAndExit();
				}
				else {
					activity.openStore();
					activity.dismissAndFinish();
				}
			}
		}

		private void reportCancel()
		{
			ThemePopupReport.reportPopup( activity.getLockerStatus(), ( byte ) 2, activity.getThemeId() );
		}

		private void reportConfirm()
		{
			ThemePopupReport.reportPopup( activity.getLockerStatus(), ( byte ) 3, activity.getThemeId() );
		}
	}

	/**
	 * 有设置壁纸权限时，设置壁纸
	 */
	protected void setWallpaper()
	{
		// The permission is checked for this process's own pid and uid, and the task runs
		// synchronously on the calling thread because run() is called directly.
		boolean permitted = checkPermission( "android.permission.SET_WALLPAPER", android.os.Process.myPid(), android.os.Process.myUid() )
				== PackageManager.PERMISSION_GRANTED;
		
		if( permitted )
		{
			new WallpaperTask( this, R.drawable.wallpaper ).run();
		}
	}
	
	/**
	 * Largest power of two sample size that keeps the decoded image at least as large as the target
	 */
	private static int calculateSampleSize( BitmapFactory.Options rawDimens, final int targetWidth, final int targetHeight ) 
	{
		// Raw height and width of image
		final int rawHeight = rawDimens.outHeight;
	    final int rawWidth = rawDimens.outWidth;

	    // Example: raw 4000x3000 with target 1000x750 gives halves of 2000x1500; size 1 passes,
	    // size 2 passes (1000 >= 1000 and 750 >= 750), size 4 fails, so 4 is returned and the
	    // image decodes at 1000x750.
	    int inSampleSize = 1;
	    
	    // An image already no larger than the target in both dimensions keeps sample size 1.
	    if ( rawHeight > targetHeight || rawWidth > targetWidth )
	    {
	        final int halfThumbHeight = rawHeight / 2;
	        final int halfThumbWidth = rawWidth / 2;

	        while ( halfThumbHeight / inSampleSize >= targetHeight && 
	        		halfThumbWidth / inSampleSize >= targetWidth )
	        {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	/**
	 * Captures the application context, wallpaper manager and default display at construction, and
	 * holds the activity only weakly, so run() ends early once the activity has been collected.
	 */
	private static class WallpaperTask implements Runnable
	{
		private final WeakReference<ThemeActivity> activityRef;
		private final Context appContext;
		private final WallpaperManager wallpaperManager;
		private final Display display;
		private final int wallpaperResId;
		
		public WallpaperTask( ThemeActivity activity, final int wallpaperResId )
		{
			activityRef = new WeakReference<ThemeActivity>( activity );
			appContext = activity.getApplicationContext();
			wallpaperManager = WallpaperManager.getInstance( appContext );
			display = ( (WindowManager) appContext.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
			this.wallpaperResId = wallpaperResId;
		}
		
		@Override
		public void run() 
		{
			final ThemeActivity activity = activityRef.get();
			
			if ( activity == null ) 
			{
				return;
			}

			final boolean wallpaperEnabled;
			
			// isWallpaperSupported exists only from API 23 and isSetWallpaperAllowed only from API
			// 24; on older versions both are assumed true.
			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
			{
				wallpaperEnabled = wallpaperManager.isWallpaperSupported();
			}
			else
			{
				wallpaperEnabled = true;
			}
			
			final boolean settingWallpaperAllowed;
			
			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N )
			{
				settingWallpaperAllowed = wallpaperManager.isSetWallpaperAllowed();
			}
			else
			{
				settingWallpaperAllowed = true;
			}
			
			if ( wallpaperEnabled && settingWallpaperAllowed )
			{
				// Any exception or out-of-memory error is swallowed, so the caller is never told
				// whether the wallpaper changed.
				try 
				{
					applyScaledWallpaper( activity, wallpaperResId );
				} 
				catch ( Exception e ) 
				{
					// Do nothing
				} 
				catch ( OutOfMemoryError e ) 
				{
					// Do nothing
					return;
				}
			}
		}
		
		/**
		 * 做了多屏滚动支持
		 * 期望宽度大于屏幕宽度时，将屏幕大小的Bitmap横向拼接到期望宽度
		 */
		private void applyScaledWallpaper( final Context context, final int wallpaperResId )
		{
			final Resources resources = context.getResources();
	        
			// The launcher's requested wallpaper size; a value of 0 or less is treated below as no
			// request.
			final int desiredMinimumWidth = wallpaperManager.getDesiredMinimumWidth();
	        final int desiredMinimumHeight = wallpaperManager.getDesiredMinimumHeight();
			final int rotation = display.getRotation();

			final boolean isPortrait;
			// For rotations of 90 and 270 degrees this flag is set, and the x and y of both
			// measured sizes are swapped below.
			if ( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 )
			{
				isPortrait = true;
			}
			else
			{
				isPortrait = false;
			}

			Point screenSize = new Point();
			Point physicalSize = new Point();
			display.getSize( screenSize );
			
			// getRealSize exists only from API 17; below that physicalSize stays 0 by 0, and the
			// checks that follow keep the app-area size.
			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 )
			{
				display.getRealSize( physicalSize );
			}
	        
			int screenWidth = isPortrait ? screenSize.y : screenSize.x;
			int screenHeight = isPortrait ? screenSize.x : screenSize.y;

			int physicalWidth = isPortrait ? physicalSize.y : physicalSize.x;
			int physicalHeight = isPortrait ? physicalSize.x : physicalSize.y;
			
			// The full display size replaces the app-area size unless the app-area size already
			// equals the requested size; getSize 1080x1794, real 1080x1920 and requested height
			// 1920 give a height of 1920.
			if ( physicalWidth != 0 && screenWidth != desiredMinimumWidth )
			{
				screenWidth = physicalWidth;
			}
			
			if ( physicalHeight != 0 && screenHeight != desiredMinimumHeight )
			{
				screenHeight = physicalHeight;
			}
			
			Bitmap returnBitmap;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only decode fills outWidth and outHeight without allocating pixels; if
			// either is not positive, the whole method does nothing.
			BitmapFactory.decodeResource( resources, wallpaperResId, options );
	        
	        if ( options.outWidth > 0 && options.outHeight > 0 ) 
	        {
	        	// Decoding targets the smaller of screen and desired size, so memory is not spent
	        	// on pixels beyond either; a desired size of 0 or less means none, so the screen's.
	        	options.inSampleSize = calculateSampleSize( options, 
	        												desiredMinimumWidth > 0 ? Math.min( screenWidth, desiredMinimumWidth ) : screenWidth, 
	        												desiredMinimumHeight > 0 ? Math.min( screenHeight, desiredMinimumHeight ) : screenHeight ); 
	            options.inJustDecodeBounds = false;
	            // After this full decode, outWidth and outHeight hold the sampled bitmap's size,
	            // which the scaling check below uses.
	            returnBitmap = BitmapFactory.decodeResource( resources, wallpaperResId, options );
	            
	            /* If the decoded wallpaper is smaller than the screen, 
	             * scale it up so that it covers the screen */
	            if ( options.outWidth < screenWidth || options.outHeight < screenHeight )
	            {
	            	// Example: decoded 800x1000 on a 1080x1920 screen gives scales of 1.35 and
	            	// 1.92; the larger one yields 1536x1920, which is then cropped.
	            	final float scaleX = screenWidth / ( float ) options.outWidth;
	            	final float scaleY = screenHeight / ( float ) options.outHeight;
	            	
	            	final float maxScale = Math.max( scaleX, scaleY );
	            	
	            	// Taking the max with the screen size keeps float truncation from leaving the
	            	// bitmap a pixel short.
	            	final int scaledWidth = Math.max( screenWidth, ( int ) ( options.outWidth * maxScale ) );
	            	final int scaledHeight = Math.max( screenHeight, ( int ) ( options.outHeight * maxScale ) );
	            	
	            	// Make the wallpaper fill the frame
	            	Bitmap scaledWallpaper = Bitmap.createScaledBitmap( returnBitmap, scaledWidth, scaledHeight, false );
	            	// Only the scaled copy is used from here on, so the decoded bitmap is released
	            	// at once.
	            	returnBitmap.recycle();
	            	
	            	// Crop the image if necessary
	            	if ( scaledWidth != screenWidth || scaledHeight != screenHeight )
	            	{
	            		// Keep the centre of the scaled image
	            		final int cropLeft = ( scaledWidth - screenWidth ) / 2;
	            		// For the 1536x1920 example the crop starts at left 228 and top 0, leaving
	            		// exactly 1080x1920.
	            		final int cropTop = ( scaledHeight - screenHeight ) / 2;
	            		scaledWallpaper = Bitmap.createBitmap( scaledWallpaper, cropLeft, cropTop, screenWidth, screenHeight );
	            	}
	            	
	            	returnBitmap = scaledWallpaper;
	            }
	            
	            /* True when the desired size is a whole multiple of the screen size */
	            final boolean wallpaperDimensionsWithinLimits;
	            // A requested size of 0 also counts as a multiple, and so does a request of
	            // 2160x1920 on a 1080x1920 screen, so neither is tiled.
	            if ( ( ( desiredMinimumWidth % screenWidth ) == 0 ) && ( ( desiredMinimumHeight % screenHeight ) == 0 ) )
	            {
	            	
	            	wallpaperDimensionsWithinLimits = true;
	            }
	            else
	            {
	            	wallpaperDimensionsWithinLimits = false;
	            }
	            
	            final boolean exceedsHorizontalBounds;
	            // Tiling happens only when the requested width is larger than the screen and not
	            // an exact multiple of it.
	            if ( ( desiredMinimumWidth > screenWidth ) && !wallpaperDimensionsWithinLimits )
	            {
	            	exceedsHorizontalBounds = true;
	            }
	            else
	            {
	            	exceedsHorizontalBounds = false;
	            }
	            
	            /* If the desired width is larger than the screen, tile the 
	             * screen-sized wallpaper horizontally across the desired width */
	            if ( exceedsHorizontalBounds )
	            {
	            	/* Use an odd number of tiles so that the middle tile is centered */
	        		final int roundUpOddValue = ( int ) Math.ceil( ( double ) desiredMinimumWidth / screenWidth ) | 1;
	    			 
	            	// ARGB_8888 takes 4 bytes per pixel, so this canvas uses requested width ×
	            	// screen height × 4 bytes.
	            	final Bitmap wallpaperFullScreen = Bitmap.createBitmap( desiredMinimumWidth, screenHeight, Bitmap.Config.ARGB_8888 );
	            	
		            final Canvas background = new Canvas( wallpaperFullScreen );
		            Paint regularPaint = new Paint();
		            
		            for ( int i = 0; i < roundUpOddValue; i++ )
		            {
		            	// With 3 tiles and the 2520 example the offset is (3240 - 2520) / 2 = 360,
		            	// so the tiles start at -360, 720 and 1800, and the middle tile is centred
		            	// on 1260, half of 2520.
		            	background.drawBitmap( returnBitmap, 
		            			i * screenWidth - ( roundUpOddValue * screenWidth - desiredMinimumWidth ) / 2, 
		            			0.0F, regularPaint );
		            }
	            
		            returnBitmap.recycle();
	            	returnBitmap = wallpaperFullScreen;
	            }

				try 
				{
					// An IOException from setting the bitmap is ignored and leaves the wallpaper
					// as it was.
					wallpaperManager.setBitmap( returnBitmap );
					if ( exceedsHorizontalBounds )
					{
						try
						{
							// Sent only after tiling; its own try keeps a failure here from
							// affecting the bitmap already set.
							wallpaperManager.suggestDesiredDimensions( screenWidth, screenHeight );
						}
						catch ( Exception e )
						{
							// ignore
						}
					}
				} 
				catch ( IOException e ) 
				{
					// ignore
				}
	        }
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Runs on every stop, but the reported guard limits the open report to once per instance.
		reportChannel();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Restores only if this activity's handler is still the default, so a handler installed
		// later by other code is not replaced.
		if ( Thread.getDefaultUncaughtExceptionHandler() == uncaughtHandler ) {
			Thread.setDefaultUncaughtExceptionHandler( previousHandler );
		}
	}

	/**
	 * Logs both channel ids, then sends the open report with the theme id, locker-installed state
	 * and new-user flag; later calls send nothing.
	 */
	private void reportChannel()
	{
		if ( !reported ) {
			reported = true;
			Log.i( "channel", "report open Channel Id: " + ThemeApplication.getChannel() );
			Log.i( "channel", "report open SP Channel Id: " + ThemePreferences.getInstance( this ).getAppChannelId() );
			ThemeApkOpenReport.reportApkOpen( getThemeId(), IntentHelper.isLockerInstalled( this ), needsReport );
		}

		if ( needsReport ) {
			needsReport = false;
		}
	}
}
