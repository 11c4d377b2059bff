/*
 * Static wiring for TMap: it registers the TMap release version and swaps MLas defaults for
 * extended factories, commands and settings items. TMapApplication calls registerExtensions before
 * the base class registers its own extensions, registerCommandFactories before the base command
 * factories, and registerLateExtensions after the base registration. Two choices depend on
 * AppFeatures state: which update settings item is used, and whether an RTK GPS reader is added.
 */
package pl.com.norveno.android.apps.tmap;

import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.apps.tmap.activities.commands.StartTmapAboutActivityCommand;
import pl.com.norveno.android.apps.tmap.activities.commands.StartTmapUpdateActivityCommand;
import pl.com.norveno.android.apps.tmap.fragments.GpsWithDatumConfigFragment;
import pl.com.norveno.android.apps.tmap.toolbar.TMapToolbarItemListFactory;
import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.android.AppReleaseVersion;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlasextension.amldataimport.ShpFileImportExtendedTask;
import pl.com.norveno.android.libs.mlasextension.components.GotoObjectExtendedMapComponentFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialogFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowExtLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowExtendedCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowExtendedDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.StartExtLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsDataMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsExtLoginCredentialsItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsMeasurementMlasItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsUpdateMlasLiteItemFactory;
import pl.com.norveno.android.libs.rtk.RtkGpsReader;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

public final class TMapExtensionManager {

	/**
	 * Release descriptor registered with AppRelease as the first step of registerExtensions.
	 */
	private static final AppReleaseVersion TMAP = new AppReleaseVersion("TMAP", "tMap", "regular", "release");

	public static void registerExtensions()
	{
		AppRelease.registerVersion(TMAP);
		// Each line hands a base factory its TMap or extended implementation.
		ToolbarItemListFactory.registerInstance(TMapToolbarItemListFactory.INSTANCE);
        GotoObjectMapComponentFactory.registerInstance(new GotoObjectExtendedMapComponentFactory());
        DataDialogFactory.registerInstance(DataExtendedDialogFactory.INSTANCE);
        SettingsDataItemFactory.registerInstance(SettingsDataMlasLiteItemFactory.INSTANCE);
        SettingsMeasurementItemFactory.registerInstance(SettingsMeasurementMlasItemFactory.INSTANCE);
        SettingsLoginCredentialsItemFactory.registerInstance(SettingsExtLoginCredentialsItemFactory.INSTANCE);
		// Only the ENABLED state installs the MlasLite update item; any other state keeps
		// SettingsUpdateItemFactory.DEFAULT_INSTANCE.
		if(AppFeatures.getInstance().stateOfAppUpdates().equals(AppFeatureState.ENABLED)){
			SettingsUpdateItemFactory.registerInstance(SettingsUpdateMlasLiteItemFactory.INSTANCE);
		}else {
			SettingsUpdateItemFactory.registerInstance(SettingsUpdateItemFactory.DEFAULT_INSTANCE);
		}
        ShpFileImportTaskFactory.registerInstance(ShpFileImportExtendedTask.DEFAULT_FACTORY);
		// The GPS info panel is made available without any feature check.
		GpsComponentFactory.getInstance().setAvailabilityOfGpsInfoPanel(true);
	}

	/**
	 * Maps six base factory classes, used as lookup keys, to the FACTORY of an extended or TMap
	 * command, so a request made through a base key gets the replacement.
	 */
	public static void registerCommandFactories(CommandFactoryContainer container){
		container.registerFactory(ShowDataManagementDialogCommandFactory.class, ShowExtendedDataManagementDialogCommand.FACTORY);
		container.registerFactory(StartUpdateActivityCommandFactory.class, StartTmapUpdateActivityCommand.FACTORY);
		container.registerFactory(ShowCrashReportDialogCommandFactory.class, ShowExtendedCrashReportDialogCommand.FACTORY);
		container.registerFactory(StartLayerMeasurementCommandFacotry.class, StartExtLayerMeasurementCommand.FACTORY);
		container.registerFactory(StartAppAboutActivityCommandFactory.class, StartTmapAboutActivityCommand.FACTORY);
        container.registerFactory(ShowLoginCredentialsDialogCommandFactory.class, ShowExtLoginCredentialsDialogCommand.FACTORY);
	}

	public static void registerLateExtensions() {
		// The RTK reader is added only when the advanced GPS receiver feature is ENABLED, and it
		// is built with the class name of GpsWithDatumConfigFragment.
		if (AppFeatures.getInstance().stateOfAdvancedGpsReceiver().equals(AppFeatureState.ENABLED)) {
			GpsComponentFactory.getInstance().registerGpsComponent(new RtkGpsReader(GpsWithDatumConfigFragment.class.getName()));
		}
	}
}
