/*
 * Holds the display settings of one map layer: point, line and polygon styles, visibility flags,
 * zoom bounds, label attributes, level lists and font encoding. It turns them into CartoCSS text
 * and into JSON, and reads them back from JSON. toJSON writes the settings under fixed keys, and
 * the JSON constructor reads those keys back, filling defaults for optional ones. toCartoStyle
 * builds one rule block for a single geometry type from the current fields. It uses private
 * helpers to format colours, join label attributes and emit a fixed code-to-fill table. The
 * converters read the fields at call time, so setters or the JSON constructor must run first.
 */
package com.vn.solnotro.vtools.Layer;

import com.carto.graphics.Color;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyle;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class LayerStyleIndex lưu trữ thông tin về màu sắc, kiểu dáng của các đối tượng bản đồ thuộc cùng một lớp.
 */
public class LayerStyleIndex
{

    /**
     * Geometry kind passed to toCartoStyle and toCartoStyleOnlyLabel to choose the symbol block
     * and label placement. UNKNOWN matches none of the branches, so at most the shared text
     * properties are written for it.
     */
    public enum LayerType
    {
        POINT, LINE, POLYGON, UNKNOWN
    }

    /**
     * Public encoding names; setFontEncoding stores whatever string it receives without comparing
     * it with these.
     */
    public static final String SOURCE_ENCODING_TCVN3 = "TCVN3";
    public static final String SOURCE_ENCODING_VNI = "VNI";
    public static final String SOURCE_ENCODING_UNICODE = "UNICODE";

    /**
     * Keys used both by toJSON and by the JSON constructor. Renaming any of them stops previously
     * saved objects from being read back.
     */
    private static final String POINT_SIZE = "POINT_SIZE";
    private static final String POINT_COLOR = "POINT_COLOR";

    private static final String LINE_WIDTH = "LINE_WIDTH";
    private static final String LINE_COLOR = "LINE_COLOR";

    private static final String POLYGON_STROKE_WIDTH = "POLYGON_STROKE_WIDTH";
    private static final String POLYGON_STROKE_COLOR = "POLYGON_STROKE_COLOR";
    private static final String POLYGON_FILL_COLOR = "POLYGON_FILL_COLOR";

    private static final String SHOW_POINT = "SHOW_POINT";
    private static final String SHOW_POLYLINE = "SHOW_POLYLINE";
    private static final String SHOW_POLYGON = "SHOW_POLYGON";

    private static final String SHOW_POINT_NAME = "SHOW_POINT_NAME";
    private static final String SHOW_POLYLINE_NAME = "SHOW_POLYLINE_NAME";
    private static final String SHOW_POLYGON_NAME = "SHOW_POLYGON_NAME";

    /**
     * When MIN_ZOOM or MAX_ZOOM is absent, the JSON constructor falls back to 1 and 24.
     */
    private static final String ZOOM_RANGE = "ZOOM_RANGE";
    private static final String MIN_ZOOM = "MIN_ZOOM";
    private static final String MAX_ZOOM = "MAX_ZOOM";

    /**
     * When LABEL_SIZE is absent, the JSON constructor falls back to 18.
     */
    private static final String DISPLAY_LABEL = "DISPLAY_LABEL";
    private static final String LABEL_SIZE = "LABEL_SIZE";
    private static final String LABEL_ARRAY = "LABEL_ARRAY";
    /**
     * Public because initLabelName puts this value in the label list, where fieldToStyleFormat
     * turns it into the attribute reference [LABEL_NAME].
     */
    public static final String LABEL_NAME = "LABEL_NAME";

    /**
     * The DGN flags and level lists are only stored and serialized here; no method in this class
     * reads them to build styles.
     */
    private static final String DGN_LABEL_BY_FAMIS = "DGN_LABEL_BY_FAMIS";
    private static final String DGN_LABEL_LEVEL_ARRAY = "DGN_LABEL_LEVEL_ARRAY";

    private static final String DGN_READ_ALL_LEVEL = "DGN_READ_ALL_LEVEL";
    private static final String DGN_READ_LEVEL_ARRAY = "DGN_READ_LEVEL_ARRAY";

    /**
     * LDLR_FIELD is written by toJSON only when ldlrField is non-null.
     */
    private static final String LDLR_STYLE = "LDLR_STYLE";
    private static final String LDLR_FIELD = "LDLR_FIELD";

    private static final String FONT_ENCODING = "FONT_ENCODING";

    /**
     * Any of these may be null after the no-argument constructor, and every converter checks for
     * null before reading them. The polygon fill colour is used only when polygonStyle also
     * carries a line style.
     */
    private PointStyle pointStyle;
    private LineStyle lineStyle;
    private PolygonStyle polygonStyle;

    /**
     * The visibility flags are stored and serialized but not consulted when generating CartoCSS.
     */
    private boolean showPoint;
    private boolean showPolyline;
    private boolean showPolygon;
    private boolean showPointName;
    private boolean showPolylineName;
    private boolean showPolygonName;

    /**
     * zoomRange, minZoom and maxZoom travel through JSON but do not appear in the generated
     * CartoCSS. The no-argument constructor leaves them at 0, whereas the JSON constructor
     * defaults the bounds to 1 and 24.
     */
    private boolean zoomRange;
    private int minZoom;
    private int maxZoom;
    private boolean displayLabel;
    private int labelSize;
    /**
     * Attribute names used for labels, in display order; null means no labels. The getter and
     * setter hand out and keep the caller's list itself, so later changes to that list show up in
     * the next generated style.
     */
    private List<String> labelArray;

    /**
     * When ldlrStyle is true and ldlrField is non-null, polygon fills come from the fixed code
     * table in ldlrToStyleFormat instead of from polygonStyle. That table is keyed on the
     * attribute named by ldlrField.
     */
    private boolean ldlrStyle;
    private String ldlrField;

    private boolean dgnLabelByFamis;
    private List<String> dgnLabelLevelArray;

    private boolean dgnReadAllLevel;
    private List<String> dgnReadLevelArray;

    /**
     * Stored as given, with no validation; may be null.
     */
    private String fontEncoding;

    /**
     * Used here only to convert between the string lists and JSON arrays in both directions.
     */
    private final GeoUtility global = new GeoUtility();

    /**
     * Leaves every field at its Java default: null styles and lists, false flags, and zero zoom
     * bounds and label size. Callers set values through the setters before generating styles.
     */
    public LayerStyleIndex()
    {
    }

    /**
     * Builds a CartoCSS rgba() value. Red, green and blue are truncated to int, and alpha is
     * scaled from 0–255 to 0–1. For example, opaque red gives rgba(255, 0, 0, 1.0), and an alpha
     * of 51 gives 0.2.
     */
    private String colorToRbgaFormat(Color color)
    {
        return "rgba(" + (int) color.getR() + ", " + (int) color.getG() + ", " + (int) color.getB() + ", " + (color.getA() / 255.0f) + ")";
    }

    /**
     * Joins attribute names into a CartoCSS text expression, wrapping each in brackets with a
     * newline literal between them. NAME and CODE give [NAME]+ "\n" + [CODE], one name gives
     * [NAME], and an empty list gives an empty string.
     */
    private String fieldToStyleFormat(List<String> fields)
    {
        StringBuilder fieldStyle = new StringBuilder();
        for (int i = 0; i < fields.size(); i++)
        {
            String field = fields.get(i);
            fieldStyle.append("[").append(field).append("]");
            // The separator goes between names only, never after the last one.
            if (i < fields.size() - 1)
            {
                fieldStyle.append("+ \"\\n\" + ");
            }
        }
        return fieldStyle.toString();
    }

    /**
     * Returns nested CartoCSS filters, one line per code, that set a pattern or fill when the
     * attribute equals that code. Each code matches only in all-upper or all-lower case, so a
     * value such as Dkh matches no rule. At the end the placeholder LDLR_FIELD_NAME becomes the
     * real attribute name: with field TYPE, [LDLR_FIELD_NAME ='DKH'] becomes [TYPE ='DKH'].
     */
    private String ldlrToStyleFormat(String ldlrField)
    {
        // These first codes get a polygon-pattern-file image instead of a solid fill, and several
        // codes share the same image.
        String ldlrStyle = "[LDLR_FIELD_NAME ='DKH'],[LDLR_FIELD_NAME ='dkh']{polygon-pattern-file:url(DKH.png);}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='BC1'],[LDLR_FIELD_NAME ='bc1']{polygon-pattern-file:url(DKH.png);}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='BC2'],[LDLR_FIELD_NAME ='bc2']{polygon-pattern-file:url(DKH.png);}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='DT1'],[LDLR_FIELD_NAME ='dt1']{polygon-pattern-file:url(DT1.png);}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DT1D'],[LDLR_FIELD_NAME ='dt1d']{polygon-pattern-file:url(DT1.png);}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DT1M'],[LDLR_FIELD_NAME ='dt1m']{polygon-pattern-file:url(DT1.png);}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DT1P'],[LDLR_FIELD_NAME ='dt1p']{polygon-pattern-file:url(DT1.png);}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='DT2'],[LDLR_FIELD_NAME ='dt2']{polygon-pattern-file:url(DT2.png);}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DT2D'],[LDLR_FIELD_NAME ='dt2d']{polygon-pattern-file:url(DT2.png);}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DT2M'],[LDLR_FIELD_NAME ='dt2m']{polygon-pattern-file:url(DT2.png);}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DT2P'],[LDLR_FIELD_NAME ='dt2p']{polygon-pattern-file:url(DT2.png);}";

        // From here on each code gets a solid polygon-fill colour; many codes share the same
        // value.
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXG1'],[LDLR_FIELD_NAME ='txg1']{polygon-fill: #00D000;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXB1'],[LDLR_FIELD_NAME ='txb1']{polygon-fill: #00FF00;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RLG1'],[LDLR_FIELD_NAME ='rlg1']{polygon-fill: #A0A000;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RLB1'],[LDLR_FIELD_NAME ='rlb1']{polygon-fill: #C0C000;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='LKG1'],[LDLR_FIELD_NAME ='lkg1']{polygon-fill: #FF505A;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='LKB1'],[LDLR_FIELD_NAME ='lkb1']{polygon-fill: #FF6982;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='RKG1'],[LDLR_FIELD_NAME ='rkg1']{polygon-fill: #FFA0D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RKB1'],[LDLR_FIELD_NAME ='rkb1']{polygon-fill: #FFA0D0;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXDG1'],[LDLR_FIELD_NAME ='txdg1']{polygon-fill: #00D068;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXDB1'],[LDLR_FIELD_NAME ='txdb1']{polygon-fill: #00FF80;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNM1'],[LDLR_FIELD_NAME ='rnm1']{polygon-fill: #7070FF;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNP1'],[LDLR_FIELD_NAME ='rnp1']{polygon-fill: #A850FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNN1'],[LDLR_FIELD_NAME ='rnn1']{polygon-fill: #E8D0FF;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXG'],[LDLR_FIELD_NAME ='txg']{polygon-fill: #00D000;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXB'],[LDLR_FIELD_NAME ='txb']{polygon-fill: #00FF00;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXN'],[LDLR_FIELD_NAME ='txn']{polygon-fill: #90FF90;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXK'],[LDLR_FIELD_NAME ='txk']{polygon-fill: #B0FFB0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXP'],[LDLR_FIELD_NAME ='txp']{polygon-fill: #B3FF40;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='RLG'],[LDLR_FIELD_NAME ='rlg']{polygon-fill: #A0A000;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RLB'],[LDLR_FIELD_NAME ='rlb']{polygon-fill: #C0C000;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RLN'],[LDLR_FIELD_NAME ='rln']{polygon-fill: #E0E000;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RLK'],[LDLR_FIELD_NAME ='rlk']{polygon-fill: #F0F000;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RLP'],[LDLR_FIELD_NAME ='rlp']{polygon-fill: #EBFF00;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='NRLG'],[LDLR_FIELD_NAME ='nrlg']{polygon-fill: #E1F500;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='NRLB'],[LDLR_FIELD_NAME ='nrlb']{polygon-fill: #E1F501;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='NRLN'],[LDLR_FIELD_NAME ='nrln']{polygon-fill: #E1F502;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='NRLK'],[LDLR_FIELD_NAME ='nrlk']{polygon-fill: #E1F503;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='NRLP'],[LDLR_FIELD_NAME ='nrlp']{polygon-fill: #E1F504;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='LKG'],[LDLR_FIELD_NAME ='lkg']{polygon-fill: #FF505A;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='LKB'],[LDLR_FIELD_NAME ='lkb']{polygon-fill: #FF6982;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='LKN'],[LDLR_FIELD_NAME ='lkn']{polygon-fill: #FF8690;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='LKK'],[LDLR_FIELD_NAME ='lkk']{polygon-fill: #FF9A90;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='LKP'],[LDLR_FIELD_NAME ='lkp']{polygon-fill: #FFB0B0;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='RKG'],[LDLR_FIELD_NAME ='rkg']{polygon-fill: #FFA0D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RKB'],[LDLR_FIELD_NAME ='rkb']{polygon-fill: #FFA0D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RKN'],[LDLR_FIELD_NAME ='rkn']{polygon-fill: #FFA0D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RKK'],[LDLR_FIELD_NAME ='rkk']{polygon-fill: #FFA0D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RKP'],[LDLR_FIELD_NAME ='rkp']{polygon-fill: #FFA0D0;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXDG'],[LDLR_FIELD_NAME ='txdg']{polygon-fill: #00D068;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXDB'],[LDLR_FIELD_NAME ='txdb']{polygon-fill: #00FF80;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXDN'],[LDLR_FIELD_NAME ='txdn']{polygon-fill: #60FFB0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXDK'],[LDLR_FIELD_NAME ='txdk']{polygon-fill: #A0FFD0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TXDP'],[LDLR_FIELD_NAME ='txdp']{polygon-fill: #D0FFE8;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNMG'],[LDLR_FIELD_NAME ='rnmg']{polygon-fill: #7070FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNMB'],[LDLR_FIELD_NAME ='rnmb']{polygon-fill: #9090FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNMN'],[LDLR_FIELD_NAME ='rnmn']{polygon-fill: #C0C0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNMP'],[LDLR_FIELD_NAME ='rnmp']{polygon-fill: #D0D0FF;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNPG'],[LDLR_FIELD_NAME ='rnpg']{polygon-fill: #A850FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNPB'],[LDLR_FIELD_NAME ='rnpb']{polygon-fill: #C080FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNPN'],[LDLR_FIELD_NAME ='rnpn']{polygon-fill: #D0A0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNPP'],[LDLR_FIELD_NAME ='rnpp']{polygon-fill: #D8B0FF;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='RNN'],[LDLR_FIELD_NAME ='rnn']{polygon-fill: #E8D0FF;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='TLU'],[LDLR_FIELD_NAME ='tlu']{polygon-fill: #D0E0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='NUA'],[LDLR_FIELD_NAME ='nua']{polygon-fill: #D0E0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='VAU'],[LDLR_FIELD_NAME ='vau']{polygon-fill: #D0E0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='LOO'],[LDLR_FIELD_NAME ='loo']{polygon-fill: #D0E0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TNK'],[LDLR_FIELD_NAME ='tnk']{polygon-fill: #D0E0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='TND'],[LDLR_FIELD_NAME ='tnd']{polygon-fill: #D0E0FF;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='HG1'],[LDLR_FIELD_NAME ='hg1']{polygon-fill: #FFD0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='HG2'],[LDLR_FIELD_NAME ='hg2']{polygon-fill: #FFD0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='HGD'],[LDLR_FIELD_NAME ='hgd']{polygon-fill: #FFD0FF;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='CD'],[LDLR_FIELD_NAME ='cd']{polygon-fill: #C0C0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='CDD'],[LDLR_FIELD_NAME ='cdd']{polygon-fill: #C0C0FF;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='CDN'],[LDLR_FIELD_NAME ='cdn']{polygon-fill: #C0C0FF;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTG'],[LDLR_FIELD_NAME ='rtg']{polygon-fill: #FFD8B0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTGD'],[LDLR_FIELD_NAME ='rtgd']{polygon-fill: #FFC080;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTM'],[LDLR_FIELD_NAME ='rtm']{polygon-fill: #FFC080;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTP'],[LDLR_FIELD_NAME ='rtp']{polygon-fill: #FFC080;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTC'],[LDLR_FIELD_NAME ='rtc']{polygon-fill: #FFC080;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTTN'],[LDLR_FIELD_NAME ='rttn']{polygon-fill: #FFC080;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTTND'],[LDLR_FIELD_NAME ='rttnd']{polygon-fill: #FFC080;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTCD'],[LDLR_FIELD_NAME ='rtcd']{polygon-fill: #FFC080;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTCDN'],[LDLR_FIELD_NAME ='rtcdn']{polygon-fill: #FFD8B0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTCDC'],[LDLR_FIELD_NAME ='rtcdc']{polygon-fill: #FFC080;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTK'],[LDLR_FIELD_NAME ='rtk']{polygon-fill: #FFC080;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='RTKD'],[LDLR_FIELD_NAME ='rtkd']{polygon-fill: #FFE490;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='DTR'],[LDLR_FIELD_NAME ='dtr']{polygon-fill: #FFE8D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DTRD'],[LDLR_FIELD_NAME ='dtrd']{polygon-fill: #FFE8D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DTRM'],[LDLR_FIELD_NAME ='dtrm']{polygon-fill: #FFE8D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DTRP'],[LDLR_FIELD_NAME ='dtrp']{polygon-fill: #FFE8D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DTRN'],[LDLR_FIELD_NAME ='dtrn']{polygon-fill: #FFE8D0;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='DTRC'],[LDLR_FIELD_NAME ='dtrc']{polygon-fill: #FFE8D0;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='NN'],[LDLR_FIELD_NAME ='nn']{polygon-fill: #FFFF90;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='NND'],[LDLR_FIELD_NAME ='nnd']{polygon-fill: #FFFF90;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='NNM'],[LDLR_FIELD_NAME ='nnm']{polygon-fill: #FFFF90;}";
        ldlrStyle += "\n[LDLR_FIELD_NAME ='NNP'],[LDLR_FIELD_NAME ='nnp']{polygon-fill: #FFFF90;}";

        ldlrStyle += "\n[LDLR_FIELD_NAME ='MN'],[LDLR_FIELD_NAME ='mn']{polygon-fill: #A0FFFF;}";

        // replaceAll takes a regular expression, but the placeholder contains no special
        // characters, so it matches literally at every occurrence.
        return ldlrStyle.replaceAll("LDLR_FIELD_NAME", ldlrField);
    }

    /**
     * Returns the stored list itself; it is null if never set and not present in the JSON.
     */
    public List<String> getDgnLabelLevelArray()
    {
        return dgnLabelLevelArray;
    }

    public List<String> getDgnReadLevelArray()
    {
        return dgnReadLevelArray;
    }

    /**
     * May be null, in which case toJSON omits FONT_ENCODING.
     */
    public String getFontEncoding()
    {
        return fontEncoding;
    }

    public List<String> getLabelArray()
    {
        return labelArray;
    }

    /**
     * Zero after the no-argument constructor; 18 when built from JSON without LABEL_SIZE.
     */
    public int getLabelSize()
    {
        return labelSize;
    }

    public String getLdlrField()
    {
        return ldlrField;
    }

    public LineStyle getLineStyle()
    {
        return lineStyle;
    }

    public int getMaxZoom()
    {
        return maxZoom;
    }

    public int getMinZoom()
    {
        return minZoom;
    }

    /**
     * Null unless set through setPointStyle or the JSON constructor; toCartoStyle and toJSON skip
     * point output when null.
     */
    public PointStyle getPointStyle()
    {
        return pointStyle;
    }

    public PolygonStyle getPolygonStyle()
    {
        return polygonStyle;
    }

    /**
     * Tạo mảng nhãn mới
     */
    public void initLabelName()
    {
        // Replaces any previous list rather than appending to it. Afterwards the label is exactly
        // the LABEL_NAME attribute, rendered as [LABEL_NAME].
        labelArray = new ArrayList<>();
        labelArray.add(LABEL_NAME);
    }

    public boolean isDgnLabelByFamis()
    {
        return dgnLabelByFamis;
    }

    public boolean isDgnReadAllLevel()
    {
        return dgnReadAllLevel;
    }

    /**
     * Only toCartoStyle checks this flag; toCartoStyleOnlyLabel writes labels regardless of it.
     */
    public boolean isDisplayLabel()
    {
        return displayLabel;
    }

    public boolean isLdlrStyle()
    {
        return ldlrStyle;
    }

    public boolean isShowPoint()
    {
        return showPoint;
    }

    public boolean isShowPointName()
    {
        return showPointName;
    }

    public boolean isShowPolygon()
    {
        return showPolygon;
    }

    public boolean isShowPolygonName()
    {
        return showPolygonName;
    }

    public boolean isShowPolyline()
    {
        return showPolyline;
    }

    public boolean isShowPolylineName()
    {
        return showPolylineName;
    }

    public boolean isZoomRange()
    {
        return zoomRange;
    }

    public void setDgnLabelByFamis(boolean dgnLabelByFamis)
    {
        this.dgnLabelByFamis = dgnLabelByFamis;
    }

    /**
     * Keeps the reference passed in, without copying; null is accepted and later written through
     * GeoUtility.toJsonArray.
     */
    public void setDgnLabelLevelArray(List<String> dgnLabelLevelArray)
    {
        this.dgnLabelLevelArray = dgnLabelLevelArray;
    }

    public void setDgnReadAllLevel(boolean dgnReadAllLevel)
    {
        this.dgnReadAllLevel = dgnReadAllLevel;
    }

    public void setDgnReadLevelArray(List<String> dgnReadLevelArray)
    {
        this.dgnReadLevelArray = dgnReadLevelArray;
    }

    public void setDisplayLabel(boolean displayLabel)
    {
        this.displayLabel = displayLabel;
    }

    public void setFontEncoding(String fontEncoding)
    {
        this.fontEncoding = fontEncoding;
    }

    /**
     * A null or empty list suppresses the text properties in both CartoCSS methods.
     */
    public void setLabelArray(List<String> labelArray)
    {
        this.labelArray = labelArray;
    }

    public void setLabelSize(int labelSize)
    {
        this.labelSize = labelSize;
    }

    public void setLdlrField(String ldlrField)
    {
        this.ldlrField = ldlrField;
    }

    /**
     * Has no effect on the generated style unless ldlrField is also non-null.
     */
    public void setLdlrStyle(boolean ldlrStyle)
    {
        this.ldlrStyle = ldlrStyle;
    }

    public void setLineStyle(LineStyle lineStyle)
    {
        this.lineStyle = lineStyle;
    }

    public void setMaxZoom(int maxZoom)
    {
        this.maxZoom = maxZoom;
    }

    public void setMinZoom(int minZoom)
    {
        this.minZoom = minZoom;
    }

    public void setPointStyle(PointStyle pointStyle)
    {
        this.pointStyle = pointStyle;
    }

    /**
     * toCartoStyle and toJSON use this style's fill colour only if it also carries a line style.
     */
    public void setPolygonStyle(PolygonStyle polygonStyle)
    {
        this.polygonStyle = polygonStyle;
    }

    public void setShowPoint(boolean showPoint)
    {
        this.showPoint = showPoint;
    }

    public void setShowPointName(boolean showPointName)
    {
        this.showPointName = showPointName;
    }

    public void setShowPolygon(boolean showPolygon)
    {
        this.showPolygon = showPolygon;
    }

    public void setShowPolygonName(boolean showPolygonName)
    {
        this.showPolygonName = showPolygonName;
    }

    public void setShowPolyline(boolean showPolyline)
    {
        this.showPolyline = showPolyline;
    }

    public void setShowPolylineName(boolean showPolylineName)
    {
        this.showPolylineName = showPolylineName;
    }

    public void setZoomRange(boolean zoomRange)
    {
        this.zoomRange = zoomRange;
    }

    /**
     * Tạo CartoStyle string tương ứng với layer, chỉ cho 1 loại đối tượng.
     *
     * @param type loại đối tượng của layer
     */
    public String toCartoStyle(String layerName, LayerType type)
    {
        // Produces a single rule whose declarations are joined with no spaces. For example, a LINE
        // layer named roads with width 2, opaque blue colour and labels off gives #roads
        // {line-width:2.0;line-color:rgba(0, 0, 255, 1.0); }.
        StringBuilder sb = new StringBuilder();
        // layerName is inserted unchanged as the id selector, so it has to be a valid CartoCSS id
        // already.
        sb.append("#").append(layerName).append(" {");//id selector
        //default style
        if (type == LayerType.POINT)
        {
            // A null style yields no symbol declarations for this type, but the rule and any label
            // properties are still returned.
            if (pointStyle != null)
            {
                sb.append("marker-width:").append(pointStyle.getSize()).append(";");
                sb.append("marker-fill:").append(colorToRbgaFormat(pointStyle.getColor())).append(";");
                // The outline colour, overlap and clipping settings are fixed for every point
                // layer.
                sb.append("marker-line-color:#FFF;");
                sb.append("marker-allow-overlap:false;");
                sb.append("marker-clip:false;");
            }
        } else if (type == LayerType.LINE)
        {
            if (lineStyle != null)
            {
                sb.append("line-width:").append(lineStyle.getWidth()).append(";");
                sb.append("line-color:").append(colorToRbgaFormat(lineStyle.getColor())).append(";");
            }
        } else if (type == LayerType.POLYGON)
        {
            // The outline is written whether or not the code table is used, so coded fills still
            // keep the polygon's stroke.
            if (polygonStyle != null && polygonStyle.getLineStyle() != null)
            {
                sb.append("line-width:").append(polygonStyle.getLineStyle().getWidth()).append(";");
                sb.append("line-color:").append(colorToRbgaFormat(polygonStyle.getLineStyle().getColor())).append(";");
            }
            // The code table replaces the normal fill only when both the flag and the field are
            // set. In that case no default polygon-fill is written, so features whose value
            // matches no code get no fill from this rule.
            if (ldlrStyle && ldlrField != null)
            {
                sb.append(ldlrToStyleFormat(ldlrField));
            } else
            {
                if (polygonStyle != null)
                {
                    // The fill is emitted only when a line style is present, the same condition
                    // toJSON uses for POLYGON_FILL_COLOR.
                    if (polygonStyle.getLineStyle() != null)
                    {
                        sb.append("polygon-fill:").append(colorToRbgaFormat(polygonStyle.getColor())).append(";");
                    }
                }
            }
        }
        //display label setting
        if (displayLabel && labelArray != null && labelArray.size() > 0)
        {
            // This block is reached only when displayLabel is true and the list holds at least one
            // name.
            String label = fieldToStyleFormat(labelArray).trim();
            if (label.length() > 0)
            {
                sb.append("text-name:").append(label).append(";");
                // Font, colour, overlap and halo settings are fixed; only text-size comes from the
                // layer.
                sb.append("text-face-name:'Roboto Regular';");
                sb.append("text-size:").append(getLabelSize()).append(";");
                sb.append("text-fill:#036;");
                sb.append("text-allow-overlap:false;");
                sb.append("text-halo-fill:fadeout(white, 25%);");
                sb.append("text-halo-radius:2.3;");
                sb.append("text-halo-rasterizer:fast;");
                // Points and polygons wrap text and place it at a point, lines place it along the
                // line, and UNKNOWN gets no placement property.
                if (type == LayerType.POINT)
                {
                    sb.append("text-wrap-width:128;");
                    sb.append("text-wrap-before:true;");
                    sb.append("text-placement:point;");
                    if (pointStyle != null)
                    {
                        // Offsets the label by half the marker size plus 10, so a point size of 12
                        // gives text-dy:16.0.
                        sb.append("text-dy:").append(pointStyle.getSize() / 2.0f + 10.0f).append(";");
                    }
                } else if (type == LayerType.LINE)
                {
                    sb.append("text-placement:line;");
                } else if (type == LayerType.POLYGON)
                {
                    sb.append("text-wrap-width:128;");
                    sb.append("text-wrap-before:true;");
                    sb.append("text-placement:point;");
                }
            }
        }
        // The closing brace is always added, so an empty rule such as #name { } results when
        // nothing applies.
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Writes the same text block as toCartoStyle but without geometry symbols or fills, and
     * without checking displayLabel. It emits text properties whenever the label list is
     * non-empty.
     */
    public String toCartoStyleOnlyLabel(String layerName, LayerType type)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(layerName).append(" {");//id selector
        //display label setting
        if (labelArray != null && labelArray.size() > 0)
        {
            String label = fieldToStyleFormat(labelArray).trim();
            if (label.length() > 0)
            {
                sb.append("text-name:").append(label).append(";");
                sb.append("text-face-name:'Roboto Regular';");
                sb.append("text-size:").append(getLabelSize()).append(";");
                sb.append("text-fill:#036;");
                sb.append("text-allow-overlap:false;");
                sb.append("text-halo-fill:fadeout(white, 25%);");
                sb.append("text-halo-radius:2.3;");
                sb.append("text-halo-rasterizer:fast;");
                if (type == LayerType.POINT)
                {
                    sb.append("text-wrap-width:128;");
                    sb.append("text-wrap-before:true;");
                    sb.append("text-placement:point;");
                    if (pointStyle != null)
                    {
                        // Still reads pointStyle for the vertical offset, so the label sits where
                        // it would in toCartoStyle.
                        sb.append("text-dy:").append(pointStyle.getSize() / 2.0f + 10.0f).append(";");
                    }
                } else if (type == LayerType.LINE)
                {
                    sb.append("text-placement:line;");
                } else if (type == LayerType.POLYGON)
                {
                    sb.append("text-wrap-width:128;");
                    sb.append("text-wrap-before:true;");
                    sb.append("text-placement:point;");
                }
            }
        }
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Writes each non-null style as its size or width plus an ARGB colour int; keys for null
     * styles are left out. Each group has its own try block, so a JSONException in one group is
     * printed and the later groups are still written.
     */
    public JSONObject toJSON()
    {
        JSONObject object = new JSONObject();
        //kiểu cho layer điểm
        if (pointStyle != null)
        {
            try
            {
                object.put(POINT_SIZE, pointStyle.getSize());
                // getARGB packs the colour into one int, which the JSON constructor passes back to
                // new Color.
                object.put(POINT_COLOR, pointStyle.getColor().getARGB());
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        //kiểu cho layer đường
        if (lineStyle != null)
        {
            try
            {
                object.put(LINE_WIDTH, lineStyle.getWidth());
                object.put(LINE_COLOR, lineStyle.getColor().getARGB());
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        //kiểu cho layer vùng
        if (polygonStyle != null)
        {
            if (polygonStyle.getLineStyle() != null)
            {
                try
                {
                    object.put(POLYGON_STROKE_WIDTH, polygonStyle.getLineStyle().getWidth());
                    object.put(POLYGON_STROKE_COLOR, polygonStyle.getLineStyle().getColor().getARGB());
                    // The fill colour is written only inside this branch, so a polygon style
                    // without a line style contributes no keys at all.
                    object.put(POLYGON_FILL_COLOR, polygonStyle.getColor().getARGB());
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        try
        {
            object.put(SHOW_POINT, showPoint);
            object.put(SHOW_POLYLINE, showPolyline);
            object.put(SHOW_POLYGON, showPolygon);

            object.put(SHOW_POINT_NAME, showPointName);
            object.put(SHOW_POLYLINE_NAME, showPolylineName);
            object.put(SHOW_POLYGON_NAME, showPolygonName);

            object.put(LDLR_STYLE, ldlrStyle);
            // Null strings are left out rather than written.
            if (ldlrField != null)
                object.put(LDLR_FIELD, ldlrField);
            if (fontEncoding != null)
                object.put(FONT_ENCODING, fontEncoding);

            object.put(ZOOM_RANGE, zoomRange);
            object.put(MIN_ZOOM, minZoom);
            object.put(MAX_ZOOM, maxZoom);

            object.put(DISPLAY_LABEL, displayLabel);
            object.put(LABEL_SIZE, labelSize);
            // All three lists go through GeoUtility.toJsonArray and are written even when the
            // flags that use them are false.
            object.put(LABEL_ARRAY, global.toJsonArray(labelArray));

            object.put(DGN_LABEL_BY_FAMIS, dgnLabelByFamis);
            object.put(DGN_LABEL_LEVEL_ARRAY, global.toJsonArray(dgnLabelLevelArray));

            object.put(DGN_READ_ALL_LEVEL, dgnReadAllLevel);
            object.put(DGN_READ_LEVEL_ARRAY, global.toJsonArray(dgnReadLevelArray));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Reads the keys written by toJSON. The six point and line keys and the three polygon keys are
     * required, because getInt and getDouble throw JSONException when one is missing. All three
     * styles must therefore have been present when the object was saved.
     */
    public LayerStyleIndex(JSONObject styleJsonObject) throws JSONException
    {
        //POINT_SIZE, POINT_COLOR
        PointStyleBuilder pStyleBuilder = new PointStyleBuilder();
        // Colours are rebuilt from the ARGB ints; sizes and widths are read as doubles and
        // narrowed to float.
        pStyleBuilder.setColor(new Color(styleJsonObject.getInt(POINT_COLOR)));
        pStyleBuilder.setSize((float) styleJsonObject.getDouble(POINT_SIZE));
        setPointStyle(pStyleBuilder.buildStyle());
        //LINE_WIDTH, LINE_COLOR
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(styleJsonObject.getInt(LINE_COLOR)));
        lineStyleBuilder.setWidth((float) styleJsonObject.getDouble(LINE_WIDTH));
        setLineStyle(lineStyleBuilder.buildStyle());
        //POLYGON
        PolygonStyleBuilder polyStyleBuilder = new PolygonStyleBuilder();
        polyStyleBuilder.setColor(new Color(styleJsonObject.getInt(POLYGON_FILL_COLOR)));
        // The line builder is reused for the polygon outline only after the layer's line style has
        // been built and stored. Moving these steps earlier would give the line layer the
        // polygon's stroke colour and width.
        lineStyleBuilder.setColor(new Color(styleJsonObject.getInt(POLYGON_STROKE_COLOR)));
        lineStyleBuilder.setWidth((float) styleJsonObject.getDouble(POLYGON_STROKE_WIDTH));
        polyStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());
        setPolygonStyle(polyStyleBuilder.buildStyle());
        //if object contains other styles, use setters
        if (styleJsonObject.has(SHOW_POINT))
        {
            // From here on the keys are optional: booleans left out stay false and lists left out
            // stay null.
            setShowPoint(styleJsonObject.getBoolean(SHOW_POINT));
        }
        if (styleJsonObject.has(SHOW_POLYLINE))
        {
            setShowPolyline(styleJsonObject.getBoolean(SHOW_POLYLINE));
        }
        if (styleJsonObject.has(SHOW_POLYGON))
        {
            setShowPolygon(styleJsonObject.getBoolean(SHOW_POLYGON));
        }
        if (styleJsonObject.has(SHOW_POINT_NAME))
        {
            setShowPointName(styleJsonObject.getBoolean(SHOW_POINT_NAME));
        }
        if (styleJsonObject.has(SHOW_POLYLINE_NAME))
        {
            setShowPolylineName(styleJsonObject.getBoolean(SHOW_POLYLINE_NAME));
        }
        if (styleJsonObject.has(SHOW_POLYGON_NAME))
        {
            setShowPolygonName(styleJsonObject.getBoolean(SHOW_POLYGON_NAME));
        }
        if (styleJsonObject.has(ZOOM_RANGE))
        {
            setZoomRange(styleJsonObject.getBoolean(ZOOM_RANGE));
        }
        if (styleJsonObject.has(MIN_ZOOM))
        {
            setMinZoom(styleJsonObject.getInt(MIN_ZOOM));
        } else
        {
            // Missing bounds default to 1 and 24; values that are present are taken as given, with
            // no check that the minimum is at most the maximum.
            setMinZoom(1);
        }
        if (styleJsonObject.has(MAX_ZOOM))
        {
            setMaxZoom(styleJsonObject.getInt(MAX_ZOOM));
        } else
        {
            setMaxZoom(24);
        }
        if (styleJsonObject.has(DISPLAY_LABEL))
        {
            setDisplayLabel(styleJsonObject.getBoolean(DISPLAY_LABEL));
        }
        if (styleJsonObject.has(LABEL_SIZE))
        {
            setLabelSize(styleJsonObject.getInt(LABEL_SIZE));
        } else
        {
            // Default label size when LABEL_SIZE is missing.
            setLabelSize(18);
        }
        if (styleJsonObject.has(LABEL_ARRAY))
        {
            JSONArray attrArray = styleJsonObject.getJSONArray(LABEL_ARRAY);
            // parseStringArray converts the JSON array into the list stored as labelArray, so
            // toJSON followed by this constructor preserves the label order.
            setLabelArray(global.parseStringArray(attrArray));
        }
        if (styleJsonObject.has(DGN_LABEL_BY_FAMIS))
        {
            setDgnLabelByFamis(styleJsonObject.getBoolean(DGN_LABEL_BY_FAMIS));
        }
        if (styleJsonObject.has(DGN_LABEL_LEVEL_ARRAY))
        {
            JSONArray attrArray = styleJsonObject.getJSONArray(DGN_LABEL_LEVEL_ARRAY);
            setDgnLabelLevelArray(global.parseStringArray(attrArray));
        }
        if (styleJsonObject.has(DGN_READ_ALL_LEVEL))
        {
            setDgnReadAllLevel(styleJsonObject.getBoolean(DGN_READ_ALL_LEVEL));
        }
        if (styleJsonObject.has(DGN_READ_LEVEL_ARRAY))
        {
            JSONArray attrArray = styleJsonObject.getJSONArray(DGN_READ_LEVEL_ARRAY);
            setDgnReadLevelArray(global.parseStringArray(attrArray));
        }
        if (styleJsonObject.has(LDLR_STYLE))
        {
            // LDLR_STYLE and LDLR_FIELD are read independently, and the coded fills apply only
            // when both end up set.
            setLdlrStyle(styleJsonObject.getBoolean(LDLR_STYLE));
        }
        if (styleJsonObject.has(LDLR_FIELD))
        {
            setLdlrField(styleJsonObject.getString(LDLR_FIELD));
        }
        if (styleJsonObject.has(FONT_ENCODING))
        {
            // Stored without comparing it against the SOURCE_ENCODING constants.
            setFontEncoding(styleJsonObject.getString(FONT_ENCODING));
        }
    }
}
