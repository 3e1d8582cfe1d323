package app.guide;

import app.bitmap.TextManager;
import app.bitmap2.BitmapResource;
import app.bitmap2.CachedResource;
import app.database.CursorReader;
import app.database.DatabaseManager;
import app.level.LoadListener;
import app.level.LoadTask;
import app.level.ResourceOwner;

/**
 * Step of one of a point's three sequences, covering the ids from id up to id plus range.
 */
public class RouteStep implements ResourceOwner {
	/**
	 * Índice de la primera secuencia del poi
	 */
	public static final int SEQ_ROUTE = 0;

	/**
	 * Índice de la segunda secuencia del poi
	 */
	public static final int SEQ_MOVE = 1;

	/**
	 * Índice de la tercera secuencia del poi
	 */
	public static final int SEQ_PATH = 2;


	private String shortDescrip;
	private String descrip;
	private String keys;
	private BitmapResource image;

	/**
	 * Identificador de este paso dentro de la secuencia
	 */
	private int id;

	/**
	 * Cuántos identificadores abarca este paso
	 */
	private int range;
	
	/**
	 * Orden del paso; por defecto, su identificador
	 */
	private int order;

	/**
	 * Posición del paso que se muestra en la descripción
	 */
	private int currentPosition;

	/**
	 * Total de pasos que se muestra en la descripción
	 */
	private int currentCount;

	private int pendingPosition;
	private int pendingCount;

	private LoadTask owner;
	private boolean released;

	RouteStep(CursorReader c, int guideNum, DatabaseManager database) {
		TextManager tm = TextManager.getInstance();
		descrip = c.getString(tm.withLanguageSuffix("descrip"));
		keys = c.getString(tm.withLanguageSuffix("keys"));
		if (keys.isEmpty()) {
			keys = descrip;
		}
		// Falls back to the full description when there is no short text.
		shortDescrip = c.getString(tm.withLanguageSuffix("descrip_short"), descrip); 
		id = c.getInt("id");
		range = c.getInt("range");
		// A missing or negative order falls back to the id.
		order = c.getInt("orden", -1);
		if (order < 0) {
			order = id;
		}
		currentPosition = order;
		currentCount = 0;
		image = (BitmapResource) CachedResource.get(c.getLong("image_res"), guideNum, 0, database, true);
	}
	
	public boolean covers(int posOrigen) {
		// Half-open range: with id 5 and range 3, the steps cover ids 5, 6 and 7.
		return posOrigen >= id && posOrigen - id < range;
	}

	/**
	 * Libera forzosamente el recurso gráfico del paso.
	 */
	public synchronized void releaseImage() {
		if (image != null) {
			image.releaseBase();
		}
	}

	@Override
	public synchronized void onTaskFinished(LoadTask task) {
		if (task == owner) {
			for (LoadListener observer : task.getListeners()) {
				observer.onRelease(this, 0);
			}
			owner = null;
			released = true;
		}
	}

	public String getDescription() {
		// Replaces the placeholders with the shown position and count; for example, position 2 and
		// count 7 turn "$[position]/$[count]" into "2/7".
		return descrip.replace("$[position]", Integer.toString(currentPosition)).replace("$[count]", Integer.toString(currentCount));
	}

	public int getLastId() {
		// Exclusive end: one past the last covered id.
		return id + range;
	}
	
	public int getOrder() {
		return order;
	}

	public int getRange() {
		return range;
	}

	public String getShortDescription() {
		return shortDescrip.replace("$[position]", Integer.toString(currentPosition));
	}

	public int getId() {
		return id;
	}

	/**
	 * Revisar {@link #setPending(int, int)}
	 */
	public void applyPending() {
		currentPosition = pendingPosition;
		currentCount = pendingCount;
	}

	/**
	 * Guarda la posición y el total de pasos pendientes y los aplica.
	 *
	 * @param pasoActual  posición del paso
	 * @param totalPasos total de pasos que hay en la secuencia
	 */
	public void setPending(int pasoActual, int totalPasos) {
		pendingPosition = pasoActual;
		pendingCount = totalPasos;
		applyPending();
	}

	public void setRange(int lastId) {
		// Inverse of getLastId; lastId is exclusive.
		range = lastId - id;
	}

	public void setCurrent(int posActual, int totalPasos) {
		currentPosition = posActual;
		currentCount = totalPasos;
	}
}
