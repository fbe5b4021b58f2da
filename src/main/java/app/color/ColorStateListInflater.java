/*
 * Inflates a ColorStateList from a selector XML resource. For each item it reads a color, an
 * optional alpha multiplier and an optional L* tone, and pairs the result with a state spec built
 * from the item's boolean attributes. createFromXml moves the parser to the first start tag and
 * hands off to createFromXmlInner. That method walks the selector's direct item children and calls
 * back into createFromXml when an item's color refers to another non-color-int resource. When an
 * L* in 0..100 is given, the color is remapped in CAM16 space to the same hue at that tone before
 * the alpha multiplier is applied.
 */
package app.color;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.lang.reflect.Array;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import cam.Cam16;
import res.AttrIds;
import res.StyleableIds;
import colorutils.ColorUtils;

public final class ColorStateListInflater {
    /**
     * Holds one TypedValue per thread, created on first use in createFromXmlInner and reused for
     * every later resource lookup on that thread instead of allocating one per item.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal();

    /**
     * Skips parser events until the first START_TAG (2) or END_DOCUMENT (1). Reaching the end
     * first means there is no root element, so it throws; otherwise the root is parsed using the
     * parser's own AttributeSet view.
     */
    public static ColorStateList createFromXml(Resources resources, XmlPullParser xmlPullParser, Resources.Theme theme) throws XmlPullParserException, IOException {
        AttributeSet asAttributeSet = Xml.asAttributeSet(xmlPullParser);
        int next;
        do {
            next = xmlPullParser.next();
        } while (next != 2 && next != 1);
        if (next != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        return createFromXmlInner(resources, xmlPullParser, asAttributeSet, theme);
    }

    /**
     * Only a selector root is accepted; any other root tag throws with the parser position. Items
     * nested deeper than the selector's direct children are ignored. The loop ends at END_DOCUMENT
     * (1) or at an END_TAG (3) shallower than the children, which is the selector's own closing
     * tag.
     */
    public static ColorStateList createFromXmlInner(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws XmlPullParserException, IOException {
        String name = xmlPullParser.getName();
        if (name.equals("selector")) {
            int count = 0;
            int innerDepth = xmlPullParser.getDepth() + 1;
            // These are parallel arrays: index i holds the i-th item's state spec and its color.
            // Both start with room for 20 items and grow together further down.
            int[][] stateSpecs = new int[20][];
            int[] colors = new int[20];
            while (true) {
                int next = xmlPullParser.next();
                if (next == 1) {
                    break;
                }
                int depth = xmlPullParser.getDepth();
                if (depth < innerDepth && next == 3) {
                    break;
                }
                if (next == 2 && depth <= innerDepth && xmlPullParser.getName().equals("item")) {
                    TypedArray obtainAttributes;
                    if (theme == null) {
                        obtainAttributes = resources.obtainAttributes(attributeSet, StyleableIds.ColorStateListItem);
                    } else {
                        obtainAttributes = theme.obtainStyledAttributes(attributeSet, StyleableIds.ColorStateListItem, 0, 0);
                    }
                    // A result of -1 means the color attribute is not a resource reference, so it
                    // is read directly with getColor; otherwise the referenced resource is
                    // resolved to decide how to read it.
                    int resourceId = obtainAttributes.getResourceId(StyleableIds.ColorStateListItem_android_color, -1);
                    int color;
                    if (resourceId == -1) {
                        color = obtainAttributes.getColor(StyleableIds.ColorStateListItem_android_color, -65281);
                    } else {
                        ThreadLocal<TypedValue> threadLocal = typedValueCache;
                        TypedValue typedValue = threadLocal.get();
                        if (typedValue == null) {
                            typedValue = new TypedValue();
                            threadLocal.set(typedValue);
                        }
                        resources.getValue(resourceId, typedValue, true);
                        int type = typedValue.type;
                        // Value types 28 to 31 are read as a plain color. Any other type is parsed
                        // as another color state list file, and only its default color is kept; if
                        // that parse throws for any reason, the attribute is read with getColor
                        // instead.
                        boolean isColorInt = type >= 28 && type <= 31;
                        if (!isColorInt) {
                            try {
                                // Because this recurses through createFromXml, a referenced
                                // selector may itself reference further selectors.
                                color = createFromXml(resources, resources.getXml(resourceId), theme).getDefaultColor();
                            } catch (Exception unused) {
                                color = obtainAttributes.getColor(StyleableIds.ColorStateListItem_android_color, -65281);
                            }
                        } else {
                            color = obtainAttributes.getColor(StyleableIds.ColorStateListItem_android_color, -65281);
                        }
                    }
                    float alphaMod;
                    // The android-namespaced alpha index takes precedence over the plain alpha
                    // index. With neither present the multiplier is 1.0, which leaves alpha
                    // unchanged.
                    if (obtainAttributes.hasValue(StyleableIds.ColorStateListItem_android_alpha)) {
                        alphaMod = obtainAttributes.getFloat(StyleableIds.ColorStateListItem_android_alpha, 1.0f);
                    } else {
                        alphaMod = obtainAttributes.hasValue(StyleableIds.ColorStateListItem_alpha) ? obtainAttributes.getFloat(StyleableIds.ColorStateListItem_alpha, 1.0f) : 1.0f;
                    }
                    float lStar;
                    // On API 31 and later, the android lStar index is checked first; earlier
                    // versions read only the plain one. The default of -1 lies outside 0..100, so
                    // a missing value turns the tone adjustment off.
                    if (Build.VERSION.SDK_INT >= 31) {
                        if (obtainAttributes.hasValue(StyleableIds.ColorStateListItem_android_lStar)) {
                            lStar = obtainAttributes.getFloat(StyleableIds.ColorStateListItem_android_lStar, -1.0f);
                        } else {
                            lStar = obtainAttributes.getFloat(StyleableIds.ColorStateListItem_lStar, -1.0f);
                        }
                    } else {
                        lStar = obtainAttributes.getFloat(StyleableIds.ColorStateListItem_lStar, -1.0f);
                    }
                    // The TypedArray is recycled only after all its values are read; the
                    // state-spec pass below uses just the AttributeSet.
                    obtainAttributes.recycle();
                    int attributeCount = attributeSet.getAttributeCount();
                    int[] stateSpec = new int[attributeCount];
                    int specCount = 0;
                    for (int index = 0; index < attributeCount; index++) {
                        int stateResId = attributeSet.getAttributeNameResource(index);
                        // Every attribute except the two literal ids and the alpha and lStar
                        // attribute ids becomes a state entry. True values keep their resource id
                        // and false values store it negated, so an attribute with id 5 set to
                        // false is stored as -5.
                        if (stateResId != 16843173 && stateResId != 16843551 && stateResId != AttrIds.alpha && stateResId != AttrIds.lStar) {
                            if (!attributeSet.getAttributeBooleanValue(index, false)) {
                                stateResId = -stateResId;
                            }
                            stateSpec[specCount] = stateResId;
                            specCount++;
                        }
                    }
                    // Yields an array holding only the first specCount entries, dropping the
                    // unused tail that skipped attributes left behind.
                    int[] trimStateSet = StateSet.trimStateSet(stateSpec, specCount);
                    boolean hasLStar;
                    if (lStar >= 0.0f && lStar <= 100.0f) {
                        hasLStar = true;
                    } else {
                        hasLStar = false;
                    }
                    // The color is rewritten only when the multiplier is not exactly 1.0 or a
                    // valid L* is present; otherwise it is stored exactly as read.
                    if (alphaMod != 1.0f || hasLStar) {
                        // Scales the existing alpha, rounds half up and clamps the result to
                        // 0..255. For example, alpha 255 with multiplier 0.5 gives (int)(127.5 +
                        // 0.5) = 128.
                        int alpha = (int) (Color.alpha(color) * alphaMod + 0.5f);
                        if (alpha < 0) {
                            alpha = 0;
                        } else if (alpha > 255) {
                            alpha = 255;
                        }
                        // This labeled block lets a match found on the first chroma pass jump
                        // straight to the alpha step at its end.
                        adjustLStar:
                        {
                            if (hasLStar) {
                                Cam16 baseCam = Cam16.fromInt(color);
                                float hue = baseCam.hue;
                                float highChroma = baseCam.chroma;
                                DownloadRunnable environment = DownloadRunnable.DEFAULT;
                                // Colors with chroma below 1, and targets that round to 0 or 100,
                                // skip the search and take ColorUtils.argbFromLStar directly.
                                if (!(highChroma < 1.0) && !(Math.round(lStar) <= 0.0) && !(Math.round(lStar) >= 100.0)) {
                                    float hueInRange;
                                    if (hue < 0.0f) {
                                        hueInRange = 0.0f;
                                    } else {
                                        hueInRange = Math.min(360.0f, hue);
                                    }
                                    // Bisects chroma; for each chroma, bisects J to reach the requested L* at the same hue.
                                    float lowChroma = 0.0f;
                                    float midChroma = highChroma;
                                    Cam16 best = null;
                                    boolean firstPass = true;
                                    // The first pass tries the original chroma unchanged. Each
                                    // later pass halves the chroma interval, and the loop stops
                                    // once that interval is narrower than 0.4.
                                    while (Math.abs(lowChroma - highChroma) >= 0.4f) {
                                        float bestLStarDiff = 1000.0f;
                                        float lowJ = 0.0f;
                                        float highJ = 100.0f;
                                        float bestDistance = 1000.0f;
                                        Cam16 bestCam = null;
                                        // Bisects J over 0..100 until the interval is at most 0.01
                                        // wide, which takes about 14 halvings (100 / 2^14 ≈
                                        // 0.006). The best-so-far values reset on each chroma
                                        // pass.
                                        while (Math.abs(lowJ - highJ) > 0.01f) {
                                            float midJ = (highJ - lowJ) / 2.0f + lowJ;
                                            int argb = Cam16.fromJch(midJ, midChroma, hueInRange).viewed(DownloadRunnable.DEFAULT);
                                            float red = ColorUtils.linearized(Color.red(argb));
                                            float green = ColorUtils.linearized(Color.green(argb));
                                            float blue = ColorUtils.linearized(Color.blue(argb));
                                            float[][] matrix = ColorUtils.SRGB_TO_XYZ;
                                            // Computes luminance Y from the linearized channels
                                            // using the Y row of SRGB_TO_XYZ, divided by 100. It
                                            // then converts Y to L*, using the linear segment
                                            // below 0.008856452 and the cube-root form above it.
                                            float y = (red * matrix[1][0] + green * matrix[1][1] + blue * matrix[1][2]) / 100.0f;
                                            float candidateLStar;
                                            if (y <= 0.008856452f) {
                                                candidateLStar = y * 903.2963f;
                                            } else {
                                                candidateLStar = (float) Math.cbrt(y) * 116.0f - 16.0f;
                                            }
                                            float lStarDiff = Math.abs(lStar - candidateLStar);
                                            // Only candidates within 0.2 of the target L* are
                                            // checked further. The produced color is converted
                                            // back to CAM16 and compared with a color that has the
                                            // same J and chroma at the requested hue, so the
                                            // distance measures hue drift. That distance is raised
                                            // to 0.63 and scaled by 1.41, and it must be at most
                                            // 1.0 for the candidate to be kept.
                                            if (lStarDiff < 0.2f) {
                                                Cam16 candidate = Cam16.fromInt(argb);
                                                Cam16 reference = Cam16.fromJch(candidate.j, candidate.chroma, hueInRange);
                                                float deltaJ = candidate.jstar - reference.jstar;
                                                float deltaA = candidate.astar - reference.astar;
                                                float deltaB = candidate.bstar - reference.bstar;
                                                float distance = (float) (Math.pow(Math.sqrt(deltaB * deltaB + (deltaA * deltaA + deltaJ * deltaJ)), 0.63) * 1.41);
                                                if (distance <= 1.0f) {
                                                    bestDistance = distance;
                                                    bestLStarDiff = lStarDiff;
                                                    bestCam = candidate;
                                                }
                                            }
                                            // Exits early only on an exact zero in both L*
                                            // difference and distance; otherwise the J search runs
                                            // down to its width limit.
                                            if (bestLStarDiff == 0.0f && bestDistance == 0.0f) {
                                                break;
                                            }
                                            // A candidate darker than the target raises lowJ; any
                                            // other candidate lowers highJ.
                                            if (candidateLStar < lStar) {
                                                lowJ = midJ;
                                            } else {
                                                highJ = midJ;
                                            }
                                        }
                                        // On the first pass, any accepted candidate at the
                                        // original chroma is used immediately. If none fits,
                                        // bisection starts from half the range, so chroma 40 is
                                        // tried next at 20.
                                        if (firstPass) {
                                            if (bestCam != null) {
                                                color = bestCam.viewed(environment);
                                                break adjustLStar;
                                            }
                                            midChroma = (highChroma - lowChroma) / 2.0f + lowChroma;
                                            firstPass = false;
                                        } else {
                                            // If nothing fits at this chroma, the upper bound
                                            // drops. A fit is remembered in best and raises the
                                            // lower bound, so the search settles on the highest
                                            // chroma that still matches.
                                            if (bestCam == null) {
                                                highChroma = midChroma;
                                            } else {
                                                best = bestCam;
                                                lowChroma = midChroma;
                                            }
                                            midChroma = (highChroma - lowChroma) / 2.0f + lowChroma;
                                        }
                                    }
                                    // If no chroma produced an accepted candidate, the color falls
                                    // back to ColorUtils.argbFromLStar.
                                    if (best == null) {
                                        color = ColorUtils.argbFromLStar(lStar);
                                    } else {
                                        color = best.viewed(environment);
                                    }
                                } else {
                                    color = ColorUtils.argbFromLStar(lStar);
                                }
                            }
                        }
                        // Keeps the final RGB bits and replaces the alpha byte with the scaled
                        // alpha. That alpha came from the color before any L* remap.
                        color = (16777215 & color) | (alpha << 24);
                    }
                    // Both arrays grow when the next item would not fit. With the initial 20
                    // slots, the 21st item sees count 20, and both arrays grow to 40.
                    int newCount = count + 1;
                    if (newCount > colors.length) {
                        int[] grownColors = new int[count <= 4 ? 8 : count * 2];
                        System.arraycopy(colors, 0, grownColors, 0, count);
                        colors = grownColors;
                    }
                    colors[count] = color;
                    if (newCount > stateSpecs.length) {
                        // Array.newInstance with the int[] component type yields an int[][] of the
                        // new length.
                        Object newInstance = Array.newInstance(stateSpecs.getClass().getComponentType(), count > 4 ? count * 2 : 8);
                        System.arraycopy(stateSpecs, 0, newInstance, 0, count);
                        stateSpecs = (int[][]) newInstance;
                    }
                    stateSpecs[count] = trimStateSet;
                    count = newCount;
                }
            }
            // Copies exactly count entries so the ColorStateList has no unused slots; a selector
            // with no items yields empty arrays.
            int[] resultColors = new int[count];
            int[][] resultSpecs = new int[count][];
            System.arraycopy(colors, 0, resultColors, 0, count);
            System.arraycopy(stateSpecs, 0, resultSpecs, 0, count);
            return new ColorStateList(resultSpecs, resultColors);
        }
        throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": invalid color state list tag " + name);
    }
}
