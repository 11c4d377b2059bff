package pl.com.norveno.android.libs.language;

/**
 * The language settings under the name some screens use.
 */
public class LocaleManager extends pl.com.norveno.android.libs.commons.language.LocaleManager {

    private LocaleManager() {
    }
}
