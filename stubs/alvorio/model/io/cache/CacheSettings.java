// Stand-in for the model cache library's settings: where cache files go.
package alvorio.model.io.cache;

import java.io.File;

public class CacheSettings {
    public static File cacheDirectory;
}
