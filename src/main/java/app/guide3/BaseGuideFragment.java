package app.guide3;

import app.bitmap.TextManager;
import app.bitmap.ViewUtils;
import data.content.ItemContentLoader;
import data.content.LinkContentLoader;
import data.content.Program;
import app.download.GuideDownload;
import app.guide.RouteItem;
import app.imageviewer.LinkClickListener;
import app.imageviewer.MainActivity.NavEntry;
import app.imageviewer.PackageClickListener;
import app.route.DeepLink;
import app.server.ServerManager;
import app.server.SessionListener;
import app.server.SessionListenerAdapter;
import app.server.SessionManager;
import app.settings.PlistSettings;
import app.ui.BaseFragment;
import app.ui.SpacingItemDecoration;
import ui.adapters.GalleryListener;
import ui.adapters.NoOpUpdateListener;
import app.ui.items.DownloadSwipeViewHolder;
import app.ui.items.TitleViewHolder;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.archiSevilla.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment with a horizontal list of guide packages on top, a two-column grid with the guides of
 * the selected package below, and a paged gallery of fixed links. Package changes fade the grid
 * out, swap its data, then fade it back in.
 */
public abstract class BaseGuideFragment extends BaseFragment {
	private Program pageSource; // Fuente de datos (programa(s) con paquetes de guias)
	private ServerManager linkManager; // Fuente de datos (links principales de la aplicacion)
	private RecyclerView packageList; // Lista superior (paquetes de guias)
	private LinearLayoutManager packageLayoutManager; // Manejador de diseño de la lista de paquetes
	protected RecyclerView guideList; // Lista inferior (guias del paquete seleccionado)
	private JGGalleryView linksGallery; // Galeria de links fijos (<linkGalleryId>)
	private Animation fadeOut, fadeIn; // Animaciones
	protected ItemContentLoader selectedGuide; // Paquete actualmente seleccionado
	private ItemContentLoader pendingGuide; // Paquete en la cola para ser seleccionado
	/**
	 * Guide ids whose cancel or delete the user confirmed; the session callbacks show the result
	 * alert only for ids in this set, then remove them, so each confirmation produces at most one
	 * alert.
	 */
	private HashSet<Integer> pendingIds; // Guias con operacion de cancelacion/borrado pendiente
	private boolean hideBlocked; // Ocultar guias bloqueadas del programa
	private int guideCount; // Número de guías en el paquete seleccionado
	private LinearLayout indicatorLayout; // Layout donde se colocan los botones del indicador de links
	private ImageButton[] indicatorButtons;
	private int linkCount; // Número de links fijos
	private List<LinkContentLoader> mainLinks; // Links fijos
	private int currentIndex; // Indice de imagen selecionada
	private int maxCircleSize; // Tamaño máximo de círculos indicadores

	// Interceptor de eventos táctiles
	private RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {

		@Override
		public boolean onInterceptTouchEvent(final RecyclerView view, final MotionEvent e) {
			// Returning true consumes every touch while registered, so neither list reacts to the
			// user during the package change fade.
			return true;
		}

		@Override
		public void onTouchEvent(final RecyclerView view, final MotionEvent e) {
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
		}
	};

	private PackageClickListener packageSelectListener = new PackageClickListener() {
		@Override
		public void onItemClick(final RecyclerView.Adapter<TitleViewHolder> adapter, final Object item, final int position) {
			// Centrar el paquete seleccionado y mostrar su contenido
			packageLayoutManager.scrollToPositionWithOffset(position, 0);
			selectGuide((ItemContentLoader) item);
		}
	};

	private LinkClickListener linkClickListener = new LinkClickListener() {
		@Override
		public void onItemClick(final Adapter adapter, final Object item, final int position) {
			final LinkContentLoader link = (LinkContentLoader) item;
			sendCommand(link.getAction(), false);
		}
	};

	private RecyclerView.OnScrollListener packageScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
			if (newState == RecyclerView.SCROLL_STATE_IDLE) {
				final PackageAdapter adapter = (PackageAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					// The first visible package may be mostly scrolled off; if more than half of
					// its width is past the left edge, the next one is taken instead. Example:
					// left -120 on a 200 wide item gives 0.6, so index moves up by one.
					int index = packageLayoutManager.findFirstVisibleItemPosition();
					RecyclerView.ViewHolder vh = recyclerView.findViewHolderForLayoutPosition(index);

					// Comprobar si hay que cambiar el paquete seleccionado
					if (vh != null && index < adapter.getItemCount() - 1) {
						View v = vh.itemView;
						float offset = - ((float) v.getLeft()) / v.getWidth();
						if (offset > 0.5) {
							index++;
						}
					}
					adapter.select(index);
				}
			}
		}
	};

	protected GuideAdapterListener guideActionListener = new GuideAdapterListener() {
		@Override
		public void onGuideClicked(final GuideAdapter adapter, final RouteItem guide, final int action) {
			switch (action) {
				case 11:
					// Cancelar la descarga o la actualización
					if (!pendingIds.contains(guide.getItem())) {
						final String question = guide.hasVersionChange() ? "alert_upd_cancel" : "alert_down_cancel";
						TextManager.getInstance().showYesNoDialogArgs(question, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								pendingIds.add(guide.getItem());
								SessionManager.getInstance().handleResult(guide, linkManager);
								SessionManager.getInstance().notifyMessage(70, String.valueOf(guide.getItem()));
							}
						}, null, getActivity(), "$[guide]", guide.toString());
					}
					break;

				// Same guard as the cancel case, with the delete question and event.
				case 10:
					// Eliminar la guía descargada
					if (!pendingIds.contains(guide.getItem())) {
						TextManager.getInstance().showYesNoDialogArgs("alert_down_delete", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								pendingIds.add(guide.getItem());
								SessionManager.getInstance().forwardToSession(guide, linkManager);
								SessionManager.getInstance().notifyMessage(71, String.valueOf(guide.getItem()));
							}
						}, null, getActivity(), "$[guide]", guide.toString());
					}
					break;

				case 3:
					// Abrir la guía
					if (guide.hasCustomCard()) {
						sendCommand(new DeepLink(guide.getShareUrl()), false);
					} else {
						listener.openGuide(guide, 0, 0, linkManager.getServerId(), null);
					}
					SessionManager.getInstance().notifyMessage(68, String.valueOf(guide.getItem()));
					break;

				case 2:
					SessionManager.getInstance().isAllowed(guide, linkManager);
					break;

				// Action -1 does nothing; every code not listed above shows the pending guide
				// message.
				case -1:
					break;

				default:
					TextManager.getInstance().showToastFormatted("view_02_alert_pending_guide", getContext(), 0, guide.getText());
					break;
			}
		}

		@Override
		public void onLinkClicked(final GuideAdapter adapter, final LinkContentLoader link, final int action) {
			sendCommand(link.getAction(), false);
		}
		@Override
		public void onSelectionChanged(final GuideAdapter adapter, final int packageIndex, final boolean selected) {
			// Mostrar el estado del seleccionable en el paquete con indice seleccionado
			DownloadSwipeViewHolder vh = (DownloadSwipeViewHolder) guideList.findViewHolderForAdapterPosition(packageIndex);
			if (vh != null) {
				vh.setSwipeOpen(selected, true);
			}
		}
	};

	protected SessionListener downloadListener = new SessionListenerAdapter() {
		// Both session callbacks go through here, so alerts only appear for guides the user acted
		// on in this fragment.
		private void showCancelAlert(final int guideId, final String actionid) {
				if (pendingIds.contains(guideId)) {
					TextManager.getInstance().showInfoDialog(actionid, null, getActivity());
					pendingIds.remove(guideId);
				}
		}

		@Override
		public void onSessionStatus(final ServerManager manager, final int guideId) {
			// La guía ha sido eliminada
			showCancelAlert(guideId, "alert_down_deleted");
		}
		@Override
		public void onItemUpdated(final ServerManager manager, final RouteItem item, final GuideDownload download) {
			// La guía ha sido cancelada
			showCancelAlert(item.getItem(), item.hasVersionChange() ? "alert_upd_canceled" : "alert_down_canceled");
		}
	};

	// Constructor
	public BaseGuideFragment() {
	}

	@Override
	public boolean isAnimationEnabled() {
		return(true);
	}

	/**
	 * Drops packages whose id is listed in the comma separated "guidePackagesFilter" setting. An
	 * empty setting returns the same list instance, not a copy.
	 */
	private ArrayList<ItemContentLoader> excludeFilteredPackages(final ArrayList<ItemContentLoader> packages) {
		// Comprobar si hay que excluir algún paquete de forma forzada
		String filter = PlistSettings.getInstance().getString("guidePackagesFilter", "");

		if (TextManager.isEmpty(filter)) {
			return(packages);

		} else {
			final ArrayList<String> excluded = TextManager.parseStringList(filter, ",");
			final HashSet<String> idSet = excluded != null ? new HashSet<String>(excluded) : new HashSet<String>();
			final ArrayList<ItemContentLoader> filtered = new ArrayList<ItemContentLoader>(packages.size());

			for(final ItemContentLoader item : packages) {
				// Ids are compared as strings against the package id.
				if (idSet.contains(String.valueOf(item.getItem())) == false) {
					filtered.add(item);
				}
			}
			return(filtered);
		}
	}

	/**
	 * With "hideGuidesWhenBlocked" on, only guides with a state other than 0 are kept; otherwise,
	 * or for a null list, the input is returned unchanged.
	 */
	private ArrayList<RouteItem> filterBlockedGuides(final ArrayList<RouteItem> packages) {
		if (hideBlocked && packages != null) {
			ArrayList<RouteItem> filtered = new ArrayList<RouteItem>(packages.size());
			for(final RouteItem guide : packages) {
				if (guide.getState() != 0) {
					filtered.add(guide);
				}
			}
			return(filtered);
		} else {
			return(packages);
		}
	}

	// Crear el menú con paquetes de guías e inicializar las listas correspondientes
	protected View initView(final View view, final NavEntry entry) {
		// Needed before any indicator button is created, since their width comes from it.
		maxCircleSize = getResources().getDimensionPixelSize(R.dimen.view_link_circle_maxsize);

		// With a null entry nothing is set up, and the view is returned as inflated.
		if (entry != null) {
			Bundle data = entry.getExtras();
			int guideSelectedId = -1;

			hideBlocked = PlistSettings.getInstance().getBoolean("hideGuidesWhenBlocked", false);
			// Created here, before any list exists, because the listeners read it without a null
			// check.
			pendingIds = new HashSet();

			fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
			fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());

			fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
			fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());

			// Only the fade out has a listener: its end swaps the guide data, so the new list is
			// only shown once it is fully hidden.
			fadeOut.setAnimationListener(new FadeAnimationListener());

			// Cargar los datos de la guía principal
			linkManager = entry.getGuideData();

			// Cargar los paquetes de guías
			pageSource = entry.getCategory();
			if (pageSource != null) {
				// Asegurarse de que están cargados
				pageSource.retainFor(2);

				// Mostrar la lista con los paquetes de guías
				if (data != null) {
					// Id saved by onSaveInstanceState; 0 when absent, which setupPackageList
					// treats as no choice.
					guideSelectedId = data.getInt("selectedPackage");
				}
				setupPackageList(view, guideSelectedId);
			}

			// Cargar y configurar la galeria de enlaces
			String linkGalleryId = PlistSettings.getInstance().getString("mainLink", "");
			linkGalleryId = TextManager.getInstance().getStringOrDefault(linkGalleryId, linkGalleryId);
			// linkManager comes from the entry unchecked, so a null getGuideData() fails here.
			List<LinkContentLoader> links = linkManager.getGuideStore().getLinks(linkGalleryId);
			if (links != null) {
				setupGallery(view, links);
			}
		}
		return(view);
	}

	// Configurar la galeria de enlaces
	protected void setupGallery(final View view, final List<LinkContentLoader> links) {
		linksGallery = (JGGalleryView) view.findViewById(R.id.linksGallery);
		if (linksGallery != null) {
			// Configurar el adaptador de la galeria y el indicador de posición
			LinkAdapter adapter = new LinkAdapter(links);

			adapter.setListener(linkClickListener);
			linksGallery.setAdapter(adapter);

			// Crear el indicador de imagen seleccionada
			linkCount = links.size();
			// -1 means no highlighted indicator yet, so the first selectIndicator(0) does not try
			// to clear a previous button.
			currentIndex = -1;
			indicatorLayout = (LinearLayout) view.findViewById(R.id.imageIndicator);
			if (indicatorLayout != null) {
				// The width listener is only added for several links; one link hides the layout
				// but still gets its button and selection.
				if (linkCount > 1) {
					indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
				} else {
					// Si solo hay un link, no mostrar el indicador de imagen seleccionada
					indicatorLayout.setVisibility(View.GONE);
				}
				indicatorButtons = new ImageButton[linkCount];
				for(int i = 0; i < linkCount; i++) {
					indicatorButtons[i] = createIndicatorButton(i);
					indicatorLayout.addView(indicatorButtons[i]);
				}

				linksGallery.setGalleryListener(galleryPageListener);
				if (linkCount > 0) {
					selectIndicator(0);
				}
			}
		}
	}

	// Configurar la lista de paquetes de guías
	private void setupPackageList(final View view, final int selectId) {
		packageList = (RecyclerView) view.findViewById(R.id.guidePackageList);
		if (packageList != null) {
			packageList.setHasFixedSize(true);

			// El gestor decide la orientación de desplazamiento. El listado de paquetes es horizontal
			packageLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
			packageList.setLayoutManager(packageLayoutManager);

			// Crea el adaptador y configura la respuesta al click del usuario
			ArrayList<ItemContentLoader> packages = excludeFilteredPackages(pageSource.getActiveAreas());
			PackageAdapter adapter = new PackageAdapter(packages);
			// Only positive ids are looked up; an id not found yields the default.
			int index = selectId > 0 ? adapter.findPositionById(selectId) : -1;

			adapter.setListener(packageSelectListener);
			// Asegura que hay un índice válido. 0 por defecto
			if (packages.size() > 0) {
				adapter.select(Math.max(index, 0));
			}
			packageList.setAdapter(adapter);
			packageList.addOnScrollListener(packageScrollListener);

			// Without packages no guide grid is built, and guideList stays null.
			if (packages.size() > 0) {
				// Rellenar la lista
				setupGuideList(view);
			}
		}
	}

	// Configurar la lista de guías contenidas en el paquete seleccionado
	protected void setupGuideList(final View view) {
		guideList = (RecyclerView) view.findViewById(R.id.guideList);
		if (guideList != null) {
			// Registrar el listener de descargas
			SessionManager.getInstance().addListener(downloadListener, linkManager);

			// Recuperar el programa de guías deseado
			final ArrayList<RouteItem> guides = selectedGuide != null ? filterBlockedGuides(selectedGuide.getItems()) : null;

			// Links de la última fila
			String mainGroupId = PlistSettings.getInstance().getString("mainLinkGroup", "");
			mainGroupId = TextManager.getInstance().getStringOrDefault(mainGroupId, mainGroupId);

			guideCount = guides != null ? guides.size() : 0;
			mainLinks = linkManager.getGuideStore().getLinks(mainGroupId);

			guideList.setHasFixedSize(true);

			// Rellenar la lista de guías usando 2 columnas
			GridLayoutManager gridLayout = new GridLayoutManager(getContext(), 2);
			gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(final int position) {
					// Los links (última fila) ocupan 1 columna, las guías 2 columnas
					return(position < guideCount ? 2 : 1);
				}
			});
			guideList.setLayoutManager(gridLayout);
			// Añadir el separador de las celdas
			guideList.addItemDecoration(new SpacingItemDecoration(getContext().getResources().getDimensionPixelSize(R.dimen.view_02_guide_separation_hor),
													getContext().getResources().getDimensionPixelSize(R.dimen.view_02_guide_separation_ver), guideCount, 2));

			// Creación del adaptador y vinculación al listener
			final GuideAdapter adapter = new GuideAdapter(guides, mainLinks, linkManager);

			adapter.setListener(guideActionListener);
			guideList.setAdapter(adapter);
		}
	}

	// Preparar la vista para recibir un nuevo listado de paquetes
	void clearSelection() {
		// Releasing with level 2 mirrors the load(2) in showGuides, letting the package free its
		// guide data.
		if (selectedGuide != null) {
			// Forzar que se puedan eliminar los datos en memoria
			selectedGuide.releaseMask(2);
			selectedGuide = null;
		}
	}

	// Seleccionar un paquete de guías
	void selectGuide(final ItemContentLoader guideItem) {
		// Reselecting the current package does nothing. While no grid exists the guides are shown
		// at once, without animation.
		if (selectedGuide != guideItem) {
			if (guideList != null) {
				// Touches stay blocked until FadeAnimationListener re-enables them after the data
				// swap.
				toggleScrollListeners(false);
				// Only the last requested package is kept; a click during the fade replaces it and
				// that one is shown when the fade ends.
				pendingGuide = guideItem;
				guideList.clearAnimation();
				guideList.startAnimation(fadeOut);
			} else {
				showGuides(guideItem);
			}
		}
	}

	void toggleScrollListeners(final boolean state) {
		// Activar/desactivar la escucha de eventos táctiles (al iniciar un cambio de paquete)
		if (state) {
			if (packageList != null) {
				packageList.removeOnItemTouchListener(touchListener);
			}
			if (guideList != null) {
				guideList.removeOnItemTouchListener(touchListener);
			}
		} else {
			if (packageList != null) {
				packageList.addOnItemTouchListener(touchListener);
			}
			if (guideList != null) {
				guideList.addOnItemTouchListener(touchListener);
			}
		}
	}

	// Mostrar el listado de guias para el paquete indicado
	private void showGuides(final ItemContentLoader guideItem) {
		if (guideItem != null) {
			// Asegurarse de que está cargado el listado de guías
			guideItem.retainFor(2);
		}
		if (guideList != null) {
			// Actualiza el adaptador si la lista ya estaba creada
			ArrayList<RouteItem> guides = guideItem != null ? filterBlockedGuides(guideItem.getItems()) : null;
			guideCount = guides != null ? guides.size() : 0;
			GuideAdapter adapter = (GuideAdapter) guideList.getAdapter();
			if (adapter != null) {
				// guideCount is updated before setData so the span lookup and the new data agree.
				adapter.setData(guides, mainLinks, linkManager);
			}
			// Siempre arriba
			LinearLayoutManager guideLayoutManager = (LinearLayoutManager) guideList.getLayoutManager();
			if (guideLayoutManager != null) {
				guideLayoutManager.scrollToPositionWithOffset(0, 0);
			}
		}
		// Anula el puntero de paquete seleccionado si procede
		clearSelection();
		// Guarda el paquete seleccionado actualmente
		selectedGuide = guideItem;
	}

	@Override
	public void onDestroyView() {
		// Liberar los datos en memoria
		if (pageSource != null) {
			if (packageList != null) {
				PackageAdapter adapter1;
				GuideAdapter adapter2;

				adapter1 = (PackageAdapter) packageList.getAdapter();
				packageList.setAdapter(null);
				// Unregisters this list's scroll listeners before the adapters release their
				// holders.
				packageList.clearOnScrollListeners();
				if (adapter1 != null) {
					adapter1.releaseHolders();
				}

				if (guideList != null) {
					// Must be removed here or the session manager keeps calling into a destroyed
					// view.
					SessionManager.getInstance().removeListener(downloadListener);
					adapter2 = (GuideAdapter) guideList.getAdapter();
					guideList.setAdapter(null);
					if (adapter2 != null) {
						adapter2.releaseHolders();
					}
				}
			}

			if (linksGallery != null) {
				LinkAdapter adapter = (LinkAdapter) linksGallery.getAdapter();

				linksGallery.setAdapter(null);
				if (adapter != null) {
					adapter.releaseHolders();
				}
			}

			// The program is released and destroyed with the view; a new view loads it again in
			// initView.
			pageSource.releaseMask(2);
			pageSource.releaseBase();
			pageSource = null;
		}
		linkManager = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (selectedGuide != null) {
			// Guardar el paquete seleccionado
			bundle.putInt("selectedPackage", (Integer) selectedGuide.getItem());
		}
	}

	@Override
	public void onStart() {
		if (linksGallery != null) {
			linksGallery.resume();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (linksGallery != null) {
			linksGallery.pause();
		}
		super.onStop();
	}

	// --- Imagen indicadora de la imagen seleccionada ---

	private ImageButton createIndicatorButton(final int index) {
		ImageButton b = new ImageButton(getContext());

		b.setImageResource(R.drawable.view_help_button);
		b.setTag(index);
		ViewUtils.setBackground(b, null);
		// Starts at the maximum size; layoutListener narrows it when the layout is too small to
		// fit all circles.
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(maxCircleSize, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearParams.gravity = Gravity.CENTER_VERTICAL;
		b.setLayoutParams(linearParams);
		b.setOnClickListener(indicatorClickListener);
		return(b);
	}

	private final View.OnClickListener indicatorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			final int temp = (int) view.getTag();

			// Al hacer click se scrollea hasta la imagen seleccionada
			if (temp != currentIndex) {
				linksGallery.setCurrentItem(temp, true);
			}
		}
	};

	private void selectIndicator(final int index) {
		// The new index must be below linkCount, the length of indicatorButtons.
		if (currentIndex != index) {
			// Quitar el resaltado del item actual
			if (currentIndex != -1) {
				ViewUtils.setSelected(indicatorButtons[currentIndex], false);
			}
			// Seleccionar y resaltar el nuevo item
			currentIndex = index;
			ViewUtils.setSelected(indicatorButtons[currentIndex], true);
		}
	}

	/**
	 * Este Listener es llamado cuando se cambia el tamaño del indicador de imagen seleccionada
	 * (Por ejemplo cuando este aparece por primera vez y tiene que cambiar su tamaño)
	 * Edita el tamaño de los botones del indicador
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		private int lastWidth = 0;

		@Override
		public void onGlobalLayout() {
			// Only reacts to width changes, so resetting the button params does not loop on every
			// layout pass.
			if (indicatorLayout.getWidth() != lastWidth) {
				lastWidth = indicatorLayout.getWidth();
				// Circles share the width evenly, capped at maxCircleSize. Example: 300 px for 4
				// links gives 75, limited to the maximum if that is smaller.
				int circleSize = lastWidth / linkCount;
				if (circleSize > maxCircleSize) {
					circleSize = maxCircleSize;
				}

				for(ImageButton b : indicatorButtons) {
					ViewGroup.LayoutParams lp = b.getLayoutParams();
					lp.width = circleSize;
					b.setLayoutParams(lp);
				}
			}
		}
	};

	/**
	 * GalleryListener que se llama cuando hubo un cambio en la galeria
	 * (Básicamente, al cambiar la imagen)
	 */
	private GalleryListener galleryPageListener = new NoOpUpdateListener() {
		@Override
		public void onItemSelected(final int selected, final Object view) {
			selectIndicator(selected);
		}
	};

	private class FadeAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(final Animation animation) {
			// La animación ha terminado. Se pueden mostrar las nuevas guías y organizar la animacion de salida
			showGuides(pendingGuide);
			// Touches come back before the fade in, so the new guides are usable while it runs.
			toggleScrollListeners(true);
			guideList.startAnimation(fadeIn);
		}
		@Override
		public void onAnimationRepeat(final Animation animation) {
		}
		@Override
		public void onAnimationStart(final Animation animation) {
		}
	}
}
