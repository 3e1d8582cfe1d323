/*
 * Decides which resource items are blocked because they belong to packages that are not enabled.
 * The constructor reads every package row, then puts each distinct item from packageItems, plus
 * the audio data resources of type 1 items, into packageItems with priority -1. After the
 * requested packages and their sub-packages are enabled, rebuildIndex copies that set into
 * itemIndex and removes the items of each enabled package. isItemAvailable and createImage then
 * treat an item as available only when it is absent from itemIndex.
 */
package app.guide;

import app.bitmap.ObjectMap;
import app.bitmap2.CachedResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.database.JgDatabase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PackageRegistry
{
	private ItemIndex itemIndex;
	private ObjectMap<PackageInfo> packages;
	private ItemIndex packageItems;

	PackageRegistry(JgDatabase database, Set<String> enabledPackages)
	{
		packages = new ObjectMap<PackageInfo>();
		packageItems = new ItemIndex();

		if (database.tableExists("packages"))
		{
			PackageInfo package_info;
			CursorReader packages = database.query("SELECT * FROM packages");

			while (packages.advance())
			{
				package_info = new PackageInfo(packages);
				this.packages.put(package_info.code, package_info);
			}

			packages.close();

			if (database.tableExists("packageItems"))
			{
				int type;
				CursorReader items = database.query("SELECT DISTINCT itemId, type FROM packageItems");

				while (items.advance())
				{
					type = items.getIntAt(1);
					// Type 15 ids are stored as longs and every other type as strings, so later
					// lookups must use the same key type.
					packageItems.put2(type == 15 ? items.getLongAt(0) : items.getStringAt(0), type, -1);
				}

				items.close();

				// Type 1 items also block the audio data resources they point to; loadItems adds
				// those under slot 15.
				items = database.query(String.format(Locale.ENGLISH,
					"SELECT DISTINCT audio.data_res FROM packageItems INNER JOIN audio ON audio.id = packageItems.itemId where type = %d",
					1));

				loadItems(items);
			}
		}

		// Codes with no package row are ignored; enabling must happen before rebuildIndex, which
		// reads the flags.
		if (enabledPackages != null)
		{
			for (String code : enabledPackages)
				setPackageEnabled(code, true);
		}

		rebuildIndex();
	}

	static CachedResource createImage(PackageRegistry registry, long resId, int flags, int cacheType, DatabaseManager database, boolean parse)
	{
		// With no registry every image is allowed; otherwise resId is looked up in slot 15 and a
		// blocked id yields null without touching the cache.
		return registry != null && !registry.isItemAvailable(resId, 15) ? null : CachedResource.get(resId, flags, cacheType, database, parse);
	}

	private void loadItems(CursorReader items)
	{
		while (items.advance())
			packageItems.put2(items.getLongAt(0), 15, -1);

		items.close();
	}

	// Items of enabled packages are taken out of the index of blocked items
	private void rebuildIndex()
	{
		// mergeFrom gives every copied item priority -1, since each is absent here (-2). An
		// enabled package with priority 0 or more then removes its items, while one with priority
		// -1 or lower removes none.
		itemIndex = new ItemIndex();
		itemIndex.mergeFrom(packageItems, -1);

		for (Map.Entry<String, PackageInfo> package_info : packages.entrySet())
		{
			PackageInfo p = package_info.getValue();

			if (p.isEnabled())
				itemIndex.removeLowerPriority(p.items, p.priority);
		}
	}

	private boolean setPackageEnabled(String code, boolean enabled)
	{
		PackageInfo package_info = packages.get(code);

		if (package_info != null)
		{
			package_info.enabled = enabled;
			setSubPackagesEnabled(package_info, enabled);
		}

		return (package_info != null);
	}

	private void setSubPackagesEnabled(PackageInfo parent, boolean enabled)
	{
		if (parent.hasSubPackages())
		{
			PackageInfo sub_package;

			// Sets only enabledByParent, recursively, so a sub-package's own enabled flag is kept;
			// codes with no package row are skipped.
			for (String code : parent.subPackages)
			{
				sub_package = packages.get(code);

				if (sub_package != null)
				{
					sub_package.enabledByParent = enabled;
					setSubPackagesEnabled(sub_package, enabled);
				}
			}
		}
	}

	/**
	 * The second argument is used as the slot, not compared with stored priorities; true when
	 * resId is absent from that slot.
	 */
	public boolean isItemAvailable(Object resId, int priority)
	{
		return !itemIndex.contains(resId, priority);
	}

	// One map per item type, from item id to the priority it was registered with
	private class ItemIndex
	{
		/**
		 * Sixteen maps indexed by slot 0 to 15; getPriority and put2 check the slot range first.
		 */
		private HashMap<Object, Integer>[] slots;

		@SuppressWarnings("unchecked")
		ItemIndex()
		{
			slots = new HashMap[16];

			for (int i = 0, count = slots.length; i < count; ++i)
				slots[i] = new HashMap<Object, Integer>();
		}

		/**
		 * For each key in other, raises its priority here to inference when the current value is
		 * lower, so a key absent here (-2) is added with inference. An empty slot here takes a
		 * full copy of other's map with other's priorities.
		 */
		void mergeFrom(ItemIndex other, int inference)
		{
			for (int slot = 0; slot < 16; ++slot)
			{
				if (other.slots[slot] != null)
				{
					if (slots[slot] == null)
						slots[slot] = new HashMap<Object, Integer>(other.slots[slot]);
					else
					{
						for (Map.Entry<Object, Integer> item : other.slots[slot].entrySet())
						{
							if (getPriority(item.getKey(), slot) < inference)
								slots[slot].put(item.getKey(), inference);
						}
					}
				}
			}
		}

		/**
		 * Keeps the highest priority seen for a key: with priority -1 a new key is stored and a
		 * repeat changes nothing. Out-of-range slots are dropped without error.
		 */
		void put2(Object resId, int slot, int priority)
		{
			if (!isValidSlot(slot))
				return;

			if (slots[slot] == null)
				slots[slot] = new HashMap<Object, Integer>();

			if (getPriority(resId, slot) < priority)
				slots[slot].put(resId, priority);
		}

		boolean contains(Object resId, int slot)
		{
			return (getPriority(resId, slot) != -2);
		}

		boolean isValidSlot(int slot)
		{
			return slot >= 0 && slot < 16;
		}

		// -2 marks an item that is not in the index
		int getPriority(Object resId, int slot)
		{
			Integer priority;

			if (isValidSlot(slot))
				priority = slots[slot].get(resId);
			else
				priority = null;

			return (priority != null ? priority.intValue() : -2);
		}

		/**
		 * Removes each key of other whose priority here is below the given one; for example, an
		 * index value of -1 against package priority 0 removes the key, but against -1 keeps it.
		 */
		void removeLowerPriority(ItemIndex other, int priority)
		{
			for (int slot = 0; slot < 16; ++slot)
			{
				if (slots[slot] != null && other.slots[slot] != null)
				{
					for (Map.Entry<Object, Integer> item : other.slots[slot].entrySet())
					{
						if (getPriority(item.getKey(), slot) < priority)
							slots[slot].remove(item.getKey());
					}
				}
			}
		}
	}

	/**
	 * One packages row together with its own item index, filled from the packageItems rows that
	 * carry its id.
	 */
	private class PackageInfo
	{
		private boolean enabled;
		private boolean enabledByParent;
		private int priority;
		private String code;
		private int id;
		private String[] subPackages;
		private ItemIndex items;

		PackageInfo(CursorReader row)
		{
			enabled = false;
			enabledByParent = false;
			readRow(row);
		}

		boolean hasSubPackages()
		{
			return (subPackages != null);
		}

		boolean isEnabled()
		{
			// A package counts as enabled when it is set directly or through an enabled parent.
			return (enabled || enabledByParent);
		}

		void loadItems(JgDatabase database)
		{
			CursorReader items = database.query(String.format(Locale.ENGLISH, "SELECT * FROM packageItems WHERE packageId = %d", id));

			this.items = new ItemIndex();

			while (items.advance())
				this.items.put2(items.getString("itemId"), items.getInt("type"), priority);

			items.close();
		}

		void readRow(CursorReader row)
		{
			priority = row.getInt("priority", 0);
			id = row.getInt("id");
			code = row.getString("code");

			String subpackages = row.getString("subPackages");
			// An empty column yields null, which hasSubPackages reports as false; other values are
			// split on commas without trimming.
			subPackages = (subpackages.length() > 0 ? subpackages.split(",") : null);

			// Queries packageItems from inside the constructor, so each package's items are read
			// while the caller's packages cursor is still open.
			loadItems(row.getDatabase());
		}
	}
}
