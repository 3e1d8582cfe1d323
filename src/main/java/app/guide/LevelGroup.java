/*
 * Builds one route path from a database row by loading three cached resources in order: a point
 * list, zoom levels read against that point table, and a list of sub-package entries. Points are
 * loaded first because the zoom-level resource is handed the point table before it is read. The
 * path is kept only when both points and levels come back non-empty. Each resource is read and
 * then released with mask 3. linkSubPackages later binds each sub-package to a Poi by its code.
 */
package app.guide;

import app.bitmap2.CachedResource;
import app.bitmap2.PointListResource;
import app.bitmap2.RangeResource;
import app.bitmap2.ZoomLevelResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.route.Point;
import app.route.RoutePath;
import app.route.ZoomLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LevelGroup
{
	/**
	 * Null when the points or zoom levels are missing or empty, so getPath returns null in that
	 * case.
	 */
	private RoutePath path;
	private ArrayList<SubPackage> subPackages;
	private int id;

	/**
	 * Copied from the point resource's version, minimum and maximum values while loadPoints runs.
	 */
	private float x, y, z;

	LevelGroup(CursorReader row, int packageId, DatabaseManager cache)
	{
		RoutePath path;
		ArrayList<Point> points;
		ArrayList<ZoomLevel> levels;
		PointListResource text;

		subPackages = null;
		this.path = null;
		id = row.getInt("id");
		points = loadPoints(row, packageId, cache);

		if (points != null && points.size() != 0)
		{
			levels = loadZoomLevels(points, row, packageId, cache);

			if (levels != null && levels.size() != 0)
			{
				path = new RoutePath(points, levels);
				path.setColor(row.getInt("color"));

				String scales = row.getString("escalas");

				// An empty scales string leaves setScales uncalled.
				if (scales.length() > 0)
					path.setScales(scales);

				text = (PointListResource) CachedResource.get(row.getLong("infos_res"), packageId, 9, cache, true);

				if (text != null)
				{
					text.applyAction(row.getDatabase(), 2);
					subPackages = text.getPoints();
					text.releaseMask(3);
				}

				// Assigned last, so the field holds the path only after colour, scales and
				// sub-packages have been applied.
				this.path = path;
			}
		}
	}

	private ArrayList<ZoomLevel> loadZoomLevels(ArrayList<Point> points, CursorReader row, int packageId, DatabaseManager cache)
	{
		ZoomLevelResource levels;
		ArrayList<ZoomLevel> value = null;

		levels = (ZoomLevelResource) CachedResource.get(row.getLong("niveles_res"), packageId, 10, cache, true);

		if (levels != null)
		{
			levels.setPointTable(points);

			// Data is read from the database only when level 1 is not already retained.
			if (!levels.isRetained(1))
				levels.applyAction(row.getDatabase(), 2);

			value = levels.getLevels();
			levels.releaseMask(3);
		}

		return value;
	}

	private ArrayList<Point> loadPoints(CursorReader row, int packageId, DatabaseManager cache)
	{
		RangeResource points;
		ArrayList<Point> value = null;

		points = (RangeResource) CachedResource.get(row.getLong("recorrido_res"), packageId, 8, cache, true);

		if (points != null)
		{
			if (!points.isRetained(1))
				points.applyAction(row.getDatabase(), 2);

			value = points.getValues();

			x = points.getVersion();
			y = points.getMinValue();
			z = points.getMaxValue();

			points.releaseMask(3);
		}

		return value;
	}

	public int getId()
	{
		return id;
	}

	public RoutePath getPath()
	{
		return path;
	}

	public boolean hasSubPackages()
	{
		return (subPackages != null && subPackages.size() > 0);
	}

	void linkSubPackages(HashMap<String, Poi> packages)
	{
		Iterator<SubPackage> i = subPackages.iterator();
		SubPackage sub_package;

		// Entries whose code has no Poi in the map are removed through the iterator; the rest take
		// the Poi's id as their code via setTarget.
		while (i.hasNext())
		{
			sub_package = i.next();
			sub_package.setTarget(packages.get(sub_package.getCode()));

			if (sub_package.getTarget() == null)
				i.remove();
		}
	}
}
