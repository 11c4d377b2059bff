/*
 * Lists each SILP import option with its server code and four flags. Its static filters give the
 * data tab its visible rows, its default selection and the options allowed in update mode.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;

/**
 * Enum for all available options in mLas
 */
public enum SilpImportOptions {
	/**
	 * Arguments are, in order, code, selected, visible, dateNeeded and availableInUpdate.
	 * TAKSACYJNY is the only visible option selected by default, while NEWVERSION and NOINDEX are
	 * selected but hidden, so they always stay among the data tab's chosen options.
	 */
	TAKSACYJNY("", true, true, false, false),
	EWIDENCJA("ewidencja", false, true, false, false),
	PLANY("plany", false, true, true, true),
	POZYSKANIE("pozyskanie", false, true, true, true),
	MAGAZYN("magazyn", false, true, true, true),
	PLANYPROJ("planyProj", false, true, false, true),
	CZYNNOSCI("czynnosci", false, true, true, false),
	SZACUNKI("szacunki", false, true, true, false),
	ZLECENIA("zlecenia", false, true, true, true),
	ZESTAWIENIA("zestawienia", false, true, true, true),
	SZKICELESNE("szkice", false, true, false, false),
	DROGIDSD("drogi", false, true, false, false),
	SZKICOWNIK("szkicownik", false, true, true, true),
	NEWVERSION("newVersion", true, false, false, true),
	NOINDEX("noindex", true, false, false, true);
	
	/**
	 * Shown in the list of options
	 */
	public final boolean visible;
	/**
	 * Code to use with Silp
	 */
	public final String code;
	/**
	 * Set as default selected layer
	 */
	public final boolean selected;
	/**
	 * If selected, a year range has to be specified
	 */
	public final boolean dateNeeded;
	
	/**
	 * Marks options that stay clickable in update mode; getUpdateOptions also requires visible.
	 */
	public final boolean availableInUpdate;

	private SilpImportOptions(String code, boolean selected,
			boolean visible, boolean dateNeeded, boolean availableInUpdate) {
		this.code = code;
		this.selected = selected;
		this.visible = visible;
		this.dateNeeded = dateNeeded;
		this.availableInUpdate = availableInUpdate;
	}

	/**
	 * Each call builds a new list in declaration order, so callers may change it freely.
	 */
	public static ArrayList<SilpImportOptions> getVisible() {
		ArrayList<SilpImportOptions> set = new ArrayList<SilpImportOptions>();
		for (SilpImportOptions l : SilpImportOptions.values()) {
			if (l.visible)
				set.add(l);
		}
		return set;
	}

	public static ArrayList<SilpImportOptions> getSelected() {
		ArrayList<SilpImportOptions> set = new ArrayList<SilpImportOptions>();
		for (SilpImportOptions l : SilpImportOptions.values())
			if (l.selected)
				set.add(l);

		return set;
	}
	
	/**
	 * Also a fresh list, which lets selectUpdateOptions remove SZKICOWNIK from it without touching
	 * the enum.
	 */
	public static ArrayList<SilpImportOptions> getUpdateOptions(){
		ArrayList<SilpImportOptions> set=new ArrayList<SilpImportOptions>();
		for(SilpImportOptions l: SilpImportOptions.values())
			if(l.availableInUpdate && l.visible)
				set.add(l);
		
		return set;
	}
}
