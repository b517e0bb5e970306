/*
 * An immutable pair of a language and a name; both are set once in the constructor and only read
 * afterwards.
 */
package info.alvorio.mms.billingmanager;

/**
 * A product name in one language, from the languages array of the server product list.
 */
public class LocalizedName {
    final String language;
    final String name;

    public LocalizedName(String language, String name) {
        this.language = language;
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }
}
