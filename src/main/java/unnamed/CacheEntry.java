package unnamed;

/** CacheEntry - one image of the image cache: its key, its record store and its last use. */
public class CacheEntry {
    public String key;
    public String storeName;
    /** Last use in ms; the oldest entries are evicted first. */
    public long timestamp;

    public CacheEntry(String key, String storeName, long timestamp) {
        this.key = key;
        this.storeName = storeName;
        this.timestamp = timestamp;
    }
}
