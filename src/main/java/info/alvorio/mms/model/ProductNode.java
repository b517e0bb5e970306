/*
 * A mutable bean for one product element of the manifest: ManifestReader sets its attributes, then
 * adds each following file element to the map, which keeps document order.
 */
package info.alvorio.mms.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** A product's names in one language ("default" for the base one), with its files keyed by path. */
public class ProductNode {
    private String name;
    private String description;
    private String developerName;
    private String language;
    /**
     * Keyed by FileEntry path; a second file with the same path replaces the first but keeps the
     * first one's position in iteration.
     */
    private final Map<String, FileEntry> fileMap = new LinkedHashMap<String, FileEntry>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Map<String, FileEntry> getFileMap() {
        return fileMap;
    }

    @Override
    public String toString() {
        // Prints only the file paths, not the entries themselves.
        return "ProductNode{language=" + language + ", name=" + name + ", files=" + fileMap.keySet() + "}";
    }
}
