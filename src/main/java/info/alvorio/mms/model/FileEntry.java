/*
 * A mutable bean for one manifest file element: ManifestReader fills it through the setters, and
 * ProductNode keys it by its path. Every field stays null until it is set.
 */
package info.alvorio.mms.model;

/** One file of a product package: its path in the package, its type and its shown name. */
public class FileEntry {
    private String path;
    private String type;
    private String name;
    private String description;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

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

    @Override
    public String toString() {
        // Lists all four fields for logging, printing null for any that was never set.
        return "FileEntry{path=" + path + ", type=" + type + ", name=" + name + ", description=" + description + "}";
    }
}
