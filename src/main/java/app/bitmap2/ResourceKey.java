package app.bitmap2;

/**
 * Key of a cached resource: the resource id, the guide it belongs to and the resource type.
 * A negative guide id names the source database instead of a guide: -1 the project
 * database, -2 the news database (see CachedResource.getDatabase).
 */
public class ResourceKey {

	private final long id;
	private final int guideId;
	private final int type;

	public ResourceKey(long id, int guideId, int type) {
		this.id = id;
		this.guideId = guideId;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public int getGuideId() {
		return guideId;
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResourceKey)) {
			return false;
		}
		ResourceKey other = (ResourceKey) o;
		// All three must match: the same id under another guide or type is another key.
		return id == other.id && guideId == other.guideId && type == other.type;
	}

	@Override
	public int hashCode() {
		// The id's high and low 32 bits are folded together. Example: id 1, guide -1, type 2 gives
		// 961 - 31 + 2 = 932.
		return (int) (id ^ (id >>> 32)) * 31 * 31 + guideId * 31 + type;
	}

	@Override
	public String toString() {
		return "ResourceKey[" + id + ", guide " + guideId + ", type " + type + "]";
	}
}
