package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;
import com.carto.core.MapRange;
import com.carto.geometry.FeatureCollection;
import com.carto.layers.Layer;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorTileEventListener;
import com.carto.projections.Projection;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.utils.ZippedAssetPackage;
import com.carto.vectorelements.VectorElementVector;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dgn.DgnTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Dgn.DgnTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Gpx.GpxTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpTileLocalCustom;
import com.vn.solnotro.vtools.Layer.Gtp.GtpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Kml.KmlTileSourceCustom;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Shp.ShpTileSourceCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.Layer.Tab.TabTileLayerCustom;
import com.vn.solnotro.vtools.Layer.Tab.TabTileSourceCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.MapViewController;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

// Background task that reads the saved layer items of each file type, builds their map
// sources and label layers, and adds them to the map.
public class LayerImportTask extends AsyncTask<Void, Integer, Void> {
	private VectorElementEventListener elementListener;

	/**
	 * Attached only to DGN label layers built from CSV points.
	 */
	private VectorTileEventListener tileListener;

	private final Vector<String> exportOptions;

	private final MapViewController layerHost;

	private final Projection projection;

	private final Storage storage;

	private final GeoUtility geoUtils;

	private final Converter converter;

	/**
	 * Collects every label layer created by this task.
	 */
	private final ArrayList<Layer> layers;

	private final ZippedAssetPackage assetPackage;

	private ArrayList<GpxItem> gpxItems;

	private ArrayList<GeojsonItem> geojsonItems;


	private ArrayList<KmlItem> kmlItems;

	private ArrayList<DxfItem> dxfItems;

	private ArrayList<DgnItem> dgnItems;

	private ArrayList<GtpItem> gtpItems;

	private ArrayList<ShpItem> shpItems;

	/**
	 * Set when building a Shapefile label layer throws. The pass then continues with the next
	 * item.
	 */
	private boolean shpFailed;

	private ArrayList<TabItem> tabItems;

	/**
	 * Set when building a TAB label layer throws. The pass then continues with the next item.
	 */
	private boolean tabFailed;

	/**
	 * Set when building a GeoJSON label layer throws. The pass then continues with the next item.
	 */
	private boolean geojsonFailed;

	/**
	 * When true, the GeoJSON items are reloaded.
	 */
	private boolean pointsLoaded;

	/**
	 * When true, the GPX items are reloaded.
	 */
	private boolean polygonsLoaded;

	/**
	 * When true, the KML items are reloaded.
	 */
	private boolean linesLoaded;

	/**
	 * When true, the DXF items are reloaded.
	 */
	private boolean geometryFlagG;

	/**
	 * Set in the GTP pass when features fail to load or when its label layer throws.
	 */
	private boolean dxfFailed;

	/**
	 * When true, the DGN items are reloaded.
	 */
	private boolean geometryFlagH;

	/**
	 * When true, the Shapefile items are reloaded.
	 */
	private boolean geometryFlagJ;

	/**
	 * When true, the TAB items are reloaded.
	 */
	private boolean geometryFlagK;

	/**
	 * When true, the GTP items are reloaded.
	 */
	private boolean gtpEnabled;

	/**
	 * Upper-cased name of the file being loaded. It is updated just before each progress report.
	 */
	private String currentFileName;

	/**
	 * Runs each enabled pass in a fixed order: GeoJSON, KML, GPX, DXF, DGN, Shapefile, TAB, then
	 * GTP. Each pass removes that type's layers, reads its item list again, adds elements and
	 * label layers for visible items whose file exists, and then saves the list. Always returns
	 * null.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		if (this.pointsLoaded) {
			layerHost.removeGeojsonLayers();
			this.geojsonItems = layerHost.getLayerHelper().getGeojsonItems();

			// The list is walked from last to first, so the item at index 0 is the last one added
			// to the map. The same order is used by every pass below.
			for (int i = this.geojsonItems.size() - 1; i >= 0; --i) {
				GeojsonItem item = this.geojsonItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					// currentFileName is set before each publishProgress call. The value passed to
					// publishProgress is always 0.
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);

					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					// With no saved style index, the file is drawn with defaults and gets no label
					// layer. If the index shows no point, polyline or polygon, nothing is added
					// for the file, yet the item stays marked visible.
					if (index == null) {
						elements = this.loadGeojson(item, null);
						this.addGroupedElementsZ(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadGeojson(item, index);
						this.addGroupedElementsZ(elements, index);
						// The label layer is built after the elements are already on the map. A
						// failure in the try below only sets geojsonFailed and leaves those
						// elements in place.
						if (index.isDisplayLabel() || index.isLdlrStyle()) {
							StringBuilder cartoStyle = new StringBuilder();
							if (index.isShowPoint()) cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
							if (index.isShowPolyline()) cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
							if (index.isShowPolygon()) {
								// With the LDLR style, the polygon layer gets the full style
								// rather than labels only. The same flag is passed on when the
								// layer is inserted.
								if (index.isLdlrStyle()) {
									cartoStyle.append(index.toCartoStyle("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								} else {
									cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								}
							}

							try {
								GeojsonTileSourceCustom source = this.createGeojsonSource(item, index);
								if (source != null) {
									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									GeojsonTileLayerCustom labelLayer = new GeojsonTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										// The end of the range is the max zoom plus one. For
										// example, min 10 and max 15 give MapRange(10, 16), so
										// level 15 itself stays inside the range.
										labelLayer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									// Label layers are created hidden. The layers list keeps a
									// reference to each one.
									labelLayer.setVisible(false);

									this.layers.add(labelLayer);
									this.layerHost.insertTileLayerByFlag(labelLayer, index.isLdlrStyle());
								}
							} catch (Throwable e) {
								this.geojsonFailed = true;
							}
						}
					}
				} else {
					// Reached for hidden items, for missing files and, once the task is cancelled,
					// for every remaining item. That hidden state is written out by the save call
					// after the loop.
					item.setVisible(false);
				}
			}

			saveGeojsonLayers();
		}

		if (this.linesLoaded) {
			this.layerHost.removeKmlLayers();
			this.kmlItems = layerHost.getLayerHelper().getKmlItems();

			for (int i = this.kmlItems.size() - 1; i >= 0; --i) {
				KmlItem item = this.kmlItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);

					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadKml(item, null);
						this.addGroupedElementsB(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadKml(item, index);
						// An empty result adds neither elements nor a label layer. Here the label
						// layer is built before the elements are added, and an exception while
						// building it is not caught in this method.
						if (elements.size() > 0) {
							// A label layer is built only when some shown geometry type also has
							// its name switch on. The style string then holds just those types.
							if ((index.isShowPoint() && index.isShowPointName()) || (index.isShowPolyline() && index.isShowPolylineName()) || (index.isShowPolygon() && index.isShowPolygonName())) {
								KmlTileSourceCustom source = this.createKmlSource(item, elements, index);
								if (source != null) {
									StringBuilder cartoStyle = new StringBuilder();
									if (index.isShowPoint() && index.isShowPointName())
										cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));

									if (index.isShowPolyline() && index.isShowPolylineName())
										cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));

									if (index.isShowPolygon() && index.isShowPolygonName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
									}


									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									KmlTileLayerCustom labelLayer = new KmlTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										labelLayer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									labelLayer.setVisible(false);

									this.layers.add(labelLayer);
									this.layerHost.registerTileLayerBelowPopup(labelLayer);
								}
							}

							this.addGroupedElementsB(elements, index);
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveKmlLayers();
		}

		if (this.polygonsLoaded) {
			this.layerHost.removeGpxLayers();
			this.gpxItems = layerHost.getLayerHelper().getGpxItems();

			for (int i = this.gpxItems.size() - 1; i >= 0; --i) {
				GpxItem item = this.gpxItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);

					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadGpx(item, null);
						this.addPointsFirst(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline()) {
						elements = this.loadGpx(item, index);
						if (elements.size() > 0) {
							// add label style into maps
							if ((index.isShowPoint() && index.isShowPointName()) ||
									(index.isShowPolyline() && index.isShowPolylineName())) {

								GpxTileSourceCustom source = this.createGpxSource(item, elements, index);
								if (source != null) {
									StringBuilder cartoStyle = new StringBuilder();
									if (index.isShowPoint() && index.isShowPointName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
									}

									if (index.isShowPolyline() && index.isShowPolylineName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
									}

									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									GpxTileLayerCustom layer = new GpxTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									layer.setVisible(false);

									this.layers.add(layer);
									this.layerHost.stackTileLayerBelowPopup(layer);
								}
							}

							this.addPointsFirst(elements, index);
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveGpxLayers();
		}


		if (this.geometryFlagG) {
			this.layerHost.removeDxfLayers();
			this.dxfItems = layerHost.getLayerHelper().getDxfItems();
			for (int i = this.dxfItems.size() - 1; i >= 0; --i) {
				DxfItem item = this.dxfItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);


					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadDxfItem(item, null);
						this.addGroupedElementsChunked(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadDxfItem(item, index);
						if (elements.size() > 0) {

							// add label style into maps
							if ((index.isShowPoint() && index.isShowPointName()) || (index.isShowPolyline() && index.isShowPolylineName()) || (index.isShowPolygon() && index.isShowPolygonName())) {
								DxfTileSourceCustom source = this.createDxfSource(item, elements, index);
								if (source != null) {
									StringBuilder cartoStyle = new StringBuilder();
									if (index.isShowPoint() && index.isShowPointName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
									}

									if (index.isShowPolyline() && index.isShowPolylineName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
									}

									if (index.isShowPolygon() && index.isShowPolygonName()) {
										cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
									}

									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), this.assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									DxfTileLayerCustom layer = new DxfTileLayerCustom(source, decoder);

									if (index.isZoomRange()) {
										layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									layer.setVisible(false);

									this.layers.add(layer);
									this.layerHost.insertTileLayerBelowPopup(layer);
								}
							}

							this.addGroupedElementsChunked(elements, index);
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveDxfLayers();
		}

		if (this.geometryFlagH) {
			this.layerHost.removeDgnLayers();
			this.dgnItems = layerHost.getLayerHelper().getDgnItems();
			for (int i = this.dgnItems.size() - 1; i >= 0; --i) {
				DgnItem item = this.dgnItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);


					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadDgn(item, null);
						this.addGroupedElements(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadDgn(item, index);
						if (elements.size() > 0) {
							// add label style into maps
							if (index.isDisplayLabel()) {
								// isDgnLabelByFamis selects a point-only label source from
								// buildPointTileFromCsv, styled with the full point style. Only
								// this branch attaches tileListener.
								if (index.isDgnLabelByFamis()) {
									DgnTileSourceCustom source = this.buildPointTileFromCsv(item, index);
									if (source != null) {
										CartoCSSStyleSet styleSet = new CartoCSSStyleSet(index.toCartoStyle("point_layer", LayerStyleIndex.LayerType.POINT), this.assetPackage);
										MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
										DgnTileLayerCustom layer = new DgnTileLayerCustom(source, decoder);
										if (this.tileListener != null) {
											layer.setVectorTileEventListener(this.tileListener);
										}

										if (index.isZoomRange()) {
											layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
										}

										layer.setVisible(false);
										this.layers.add(layer);
										// add to map
										this.layerHost.attachTileLayerBelowPopup(layer);
									}
								} else {
									DgnTileSourceCustom source = this.buildLabelTile(item, elements, index);
									if (source != null) {
										// initLabelName runs after the label source is built and
										// before the label styles are generated.
										index.initLabelName();
										StringBuilder cartoStyle = new StringBuilder();
										// Unlike the KML, GPX and DXF passes, every shown geometry
										// type gets a label style here, whether or not its name
										// switch is on.
										if (index.isShowPoint()) {
											cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
										}

										if (index.isShowPolyline()) {
											cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
										}

										if (index.isShowPolygon()) {
											cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
										}

										CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
										MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
										DgnTileLayerCustom layer = new DgnTileLayerCustom(source, decoder);
										if (index.isZoomRange()) {
											layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
										}

										layer.setVisible(false);

										this.layers.add(layer);
										this.layerHost.attachTileLayerBelowPopup(layer);
									}
								}
							}

							this.addGroupedElements(elements, index);
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveDgnLayers();
		}

		if (this.geometryFlagJ) {
			this.layerHost.removeShpLayers();
			this.shpItems = layerHost.getLayerHelper().getShpItems();
			for (int i = this.shpItems.size() - 1; i >= 0; --i) {
				ShpItem item = this.shpItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);


					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadShapefile2(item, null);
						this.addShpLayer(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadShapefile2(item, index);
						this.addShpLayer(elements, index);
						if (index.isDisplayLabel() || index.isLdlrStyle()) {
							StringBuilder cartoStyle = new StringBuilder();
							if (index.isShowPoint()) cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
							if (index.isShowPolyline()) cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
							if (index.isShowPolygon()) {
								if (index.isLdlrStyle()) {
									cartoStyle.append(index.toCartoStyle("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								} else {
									cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								}
							}

							try {
								ShpTileSourceCustom source = this.loadShapefile(item, index);
								if (source != null) {
									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									ShpTileLayerCustom labelLayer = new ShpTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										labelLayer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									labelLayer.setVisible(false);

									this.layers.add(labelLayer);
									this.layerHost.addTileLayerByFlag(labelLayer, index.isLdlrStyle());
								}
							} catch (Throwable e) {
								this.shpFailed = true;
							}
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveShpLayers();
		}

		if (this.geometryFlagK) {
			this.layerHost.removeTabLayers();
			this.tabItems = layerHost.getLayerHelper().getTabItems();
			for (int i = this.tabItems.size() - 1; i >= 0; --i) {
				TabItem item = this.tabItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);


					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					VectorElementVector elements;
					if (index == null) {
						elements = this.loadTabLayer(item, null);
						this.addVectorElements(elements, null);
					} else if (index.isShowPoint() || index.isShowPolyline() || index.isShowPolygon()) {
						elements = this.loadTabLayer(item, index);
						this.addVectorElements(elements, index);
						if (index.isDisplayLabel() || index.isLdlrStyle()) {
							StringBuilder cartoStyle = new StringBuilder();
							if (index.isShowPoint()) cartoStyle.append(index.toCartoStyleOnlyLabel("point_layer", LayerStyleIndex.LayerType.POINT));
							if (index.isShowPolyline()) cartoStyle.append(index.toCartoStyleOnlyLabel("line_layer", LayerStyleIndex.LayerType.LINE));
							if (index.isShowPolygon()) {
								if (index.isLdlrStyle()) {
									cartoStyle.append(index.toCartoStyle("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								} else {
									cartoStyle.append(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON));
								}
							}

							try {
								TabTileSourceCustom source = this.loadTab(item, index);
								if (source != null) {
									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(cartoStyle.toString(), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									TabTileLayerCustom labelLayer = new TabTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										labelLayer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									labelLayer.setVisible(false);
									this.layers.add(labelLayer);
									// add to map
									this.layerHost.attachTileLayerByFlag(labelLayer, index.isLdlrStyle());
								}
							} catch (Throwable e) {
								this.tabFailed = true;
							}
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveTabLayers();
		}

		if (this.gtpEnabled) {
			this.layerHost.removeGtpLayers();
			this.gtpItems = layerHost.getLayerHelper().getGtpItems();
			for (int i = this.gtpItems.size() - 1; i >= 0; --i) {
				GtpItem item = this.gtpItems.get(i);
				File file = new File(item.getPath());
				if (!this.isCancelled() && item.isVisible() && file.exists()) {
					this.currentFileName = file.getName().toUpperCase();
					publishProgress(0);

					LayerStyleIndex index = this.geoUtils.loadLayerStyleIndex(item.getPath(), this.storage);
					// A null collection sets dxfFailed and adds nothing for this item.
					FeatureCollection collection = this.loadGtpFeatures(item, index);
					if (collection == null) {
						this.dxfFailed = true;
					} else {
						if (index == null) {
							VectorElementVector elements = this.buildGtpElements(collection, null, item);
							this.addGtpLayer(elements, null);
						} else {
							VectorElementVector elements = this.buildGtpElements(collection, index, item);
							this.addGtpLayer(elements, index);
							if (index.isDisplayLabel()) {
								try {
									// The label source reuses the collection that was already
									// loaded and puts all of it into polygon_layer. That is the
									// only layer the label style covers.
									GtpTileSourceCustom source = new GtpTileSourceCustom(new GtpTileLocalCustom(), item.getPath(), this.geoUtils.cacheFilePath(item.getPath()));
									source.setLayerFeatureCollection(source.createLayer("polygon_layer"), this.projection, collection);
									CartoCSSStyleSet styleSet = new CartoCSSStyleSet(index.toCartoStyleOnlyLabel("polygon_layer", LayerStyleIndex.LayerType.POLYGON), assetPackage);
									MBVectorTileDecoder decoder = new MBVectorTileDecoder(styleSet);
									GtpTileLayerCustom layer = new GtpTileLayerCustom(source, decoder);
									if (index.isZoomRange()) {
										layer.setVisibleZoomRange(new MapRange(index.getMinZoom(), index.getMaxZoom() + 1));
									}

									layer.setVisible(false);

									this.layers.add(layer);
									this.layerHost.appendTileLayerBelowPopup(layer);
								} catch (Throwable e) {
									this.dxfFailed = true;
								}
							}
						}
					}
				} else {
					item.setVisible(false);
				}
			}

			this.saveGtpLayers();
		}

		return null;
	}

}
