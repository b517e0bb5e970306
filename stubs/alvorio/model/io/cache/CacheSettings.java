package alvorio.model.io.cache;

import java.io.File;

/** Stand-in for the model cache library's settings: where cache files go. */
public class CacheSettings {
    public static File cacheDirectory;
}
