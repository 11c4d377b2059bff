/*
 * Application class for the TMap app, overriding MLasApplication hooks to plug in TMap extensions
 * and command factories and to start shared singletons. In registerExtensions and
 * registerCommandFactories the TMap registrations run before the base class's own, and the late
 * extensions run after the base registration. initializeComponents creates the memory, property,
 * cache, converter and map singletons, then reopens the last map project or opens a default one,
 * and finally registers the GPS notification channel.
 */
package pl.com.norveno.android.apps.tmap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import pl.com.norveno.android.apps.tmap.db.TMapDbConverterPool;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.MLasApplication;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlasextension.activities.utils.SymbolPickerFontExtension;
import pl.com.norveno.android.libs.mlasextension.datum.DatumShifter;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

public class TMapApplication extends MLasApplication {
	
	/**
	 * Name of the preferences store handed to AppProperties in initAppProperties.
	 */
	private static final String PREFERENCES_NAME = "TMap-android";	
	/**
	 * Name and EPSG code are used only when no last project is stored.
	 */
	private static final String DEFAULT_PROJECT_NAME = "default";
	private static final int DEFAULT_PROJECT_EPSG = 4326;

	@Override
	protected void registerExtensions() {
		// The order is part of the contract: TMap extensions first, then the base class's, then
		// registerLateExtensions, which may add an RTK reader depending on AppFeatures state.
		TMapExtensionManager.registerExtensions();
		super.registerExtensions();
		TMapExtensionManager.registerLateExtensions();
	}


	@Override
	protected void initAppProperties() {
		AppProperties.initInstance(this, PREFERENCES_NAME);
	}

	@Override
	protected void initializeComponents(Context context) {
		// Singletons are created in this order; AppProperties is initialized here after
		// DeviceMemoryClass, and MapComponent before any project is opened.
		DeviceMemoryClass.initInstance(context);
		AppProperties.getInstance().initProperties(context);
		BitmapLruCache.initInstance(context);
		DbConverterPoolHelper.initInstance(new TMapDbConverterPool());
		GpsMapComponent.registerDatumShiftDelegate(new DatumShifter());
		SymbolPickerActivity.setSymbolPickerExtension(new SymbolPickerFontExtension());
		TemporaryBitmapPool.initInstance();
		MapComponent.initInstance(context);
		// A stored last project is reopened by name; with none, a project named "default" with
		// EPSG 4326 is opened using MapProjectManager.NO_LISTENER.
		String lastProject = MapProjectManager.getLastProject(context);
		if (lastProject != null) {
			MapProjectManager.openProject(lastProject, context);
		} else {
			MapProjectManager.openProject(DEFAULT_PROJECT_NAME, DEFAULT_PROJECT_EPSG, getApplicationContext(), MapProjectManager.NO_LISTENER);
		}
		MultimediaStorage.registerInstance(context);
		AppLicenseRegistrationModule.registerInstance(context);
		createNotificationChannel();
	}

	/**
	 * Notification channels exist only from API 26, so older devices skip this. The channel id is
	 * the app_name string, importance is low, vibration is off and content is public on the lock
	 * screen. Creating a channel whose id already exists does not add a second one, so running
	 * this at every start is harmless.
	 */
	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.app_notification_gps_title);
			String description = getString(R.string.app_notification_gps);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), name, importance);
			channel.setDescription(description);
			channel.setShowBadge(true);
			channel.enableVibration(false);
			channel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC );

			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	protected void registerCommandFactories(CommandFactoryContainer container){
		// TMap's command factory mappings are registered before the base class's.
		TMapExtensionManager.registerCommandFactories(container);
		super.registerCommandFactories(container);
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		// Resource lookups through this application use the context returned by
		// LocaleManager.updateResources rather than the raw base context.
		super.attachBaseContext(LocaleManager.updateResources(base));
	}
}
