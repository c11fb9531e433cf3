/*
 * Converts between PSPDFKit annotation values and string forms: points and rectangles as
 * brace-wrapped number lists such as "{{x, y}, {w, h}}", colors as "#hex" or space-separated 0–1
 * floats "r g b a". The parsers log and return null, or transparent white for colors, on input
 * they can't read, and the to-string methods write formats the parsers read back.
 */
package com.dornetix.cda.Helpers;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.LineEndType;

import java.util.List;

public class AnnotationUtils {

    /**
     * Linear search returning the first annotation whose name equals annotationName; unnamed
     * annotations are skipped and null is returned when none match.
     */
    public static Annotation findAnnotationByName(List<Annotation> annotations, String annotationName) {
        for(Annotation annotation : annotations) {
            if(annotation.getName() != null) {
                if (annotation.getName().equals(annotationName)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /**
     * Scans the enum's values for a matching ordinal; an ordinal out of range, such as -1, returns
     * null.
     */
    public static LineEndType lineEndTypeFromOrdinal(int ordinal) {
        for (int i = 0; i < LineEndType.values().length; i++) {
            if (LineEndType.values()[i].ordinal() == ordinal) {
                return LineEndType.values()[i];
            }
        }
        return null;
    }

    public static PointF parsePoint(String point) {
        if(point == null || point.isEmpty()) {
            return null;
        }
        // "{10, 20}" becomes "10,20", giving x=10 and y=20; a single number makes coords[1] throw
        // and the catch returns null.
        point = point.replaceAll("[{} ]+",""); // remove braces and spaces
        String[] coords = point.split(",");

        try {
            PointF parsedPoint = new PointF();

            parsedPoint.x = Float.parseFloat(coords[0]);
            parsedPoint.y = Float.parseFloat(coords[1]);

            return parsedPoint;
        } catch (Exception e) {
            Log.e("CDALOG", "Error parsing point from string:" + e.getMessage());
            return null;
        }
    }

    public static RectF parseRect(String rect) {
        if(rect == null || rect.isEmpty()) {
            return null;
        }
        rect = rect.replaceAll("[{} ]+",""); // remove braces and spaces
        String[] coords = rect.split(",");

        try {
            float x = Float.parseFloat(coords[0]);
            float y = Float.parseFloat(coords[1]);
            float w = Float.parseFloat(coords[2]);
            float h = Float.parseFloat(coords[3]);

            // The rectangle is read as origin plus size with top given the larger y: "{{10, 20},
            // {30, 40}}" gives RectF(10, 60, 40, 20).
            return new RectF(x, y + h, x + w, y);
        } catch (Exception e) {
            Log.e("CDALOG", "Error parsing rectangle from string:" + e.getMessage());
            return null;
        }
    }

    public static int parseColor(String stringColor, float alpha) {
        if (stringColor == null || stringColor.isEmpty()) {
            return Color.argb(0, 255, 255, 255);
        } else if (stringColor.startsWith("#")) {
            // Color.parseColor sits outside the try, so a malformed hex string throws
            // IllegalArgumentException to the caller.
            return Color.parseColor(stringColor);
        } else {
            try {
                String[] color = stringColor.split(" ");
                int r = (int) (Float.parseFloat(color[0]) * 255);
                int g = (int) (Float.parseFloat(color[1]) * 255);
                int b = (int) (Float.parseFloat(color[2]) * 255);
                // A positive alpha overrides the fourth component: "1 0 0" with alpha 0.5 gives
                // argb(127, 255, 0, 0). With alpha 0 or less a three-part string fails on color[3]
                // and yields transparent white.
                int a = alpha > 0 ? (int) (alpha * 255) : (int) (Float.parseFloat(color[3]) * 255);
                return Color.argb(a, r, g, b);
            } catch (Exception e) {
                Log.e("CDALOG", "Error parsing color from string:" + e.getMessage());
                return Color.argb(0, 255, 255, 255);
            }
        }
    }

    /**
     * Inverse of the float branch of parseColor: each byte divided by 255 in r g b a order, so
     * 0xFF0000FF becomes "0.0 0.0 1.0 1.0".
     */
    public static String colorToString(int color) {
        return ((float) ((color >> 16) & 0xff) / 255.0f) + " " +
                ((float) ((color >> 8) & 0xff) / 255.0f) + " " +
                ((float) (color & 0xff) / 255.0f) + " " +
                ((float) ((color >> 24) & 0xff) / 255.0f);
    }

    public static String rectToString(RectF rect) {
        if (rect == null) {
            return "";
        } else {
            // Takes the smaller edge coordinates and absolute sizes, so RectF(10, 60, 40, 20) from
            // parseRect writes back as "{{10.0, 20.0}, {30.0, 40.0}}".
            float box1 = rect.left < rect.right ? rect.left : rect.right;
            float box2 = rect.top < rect.bottom ? rect.top : rect.bottom;
            float box3 = Math.abs(rect.width());
            float box4 = Math.abs(rect.height());

            return "{{" + box1 + ", " + box2 + "}, {" + box3 + ", " + box4 + "}}";
        }
    }

    public static String pointToString(PointF point) {
        if (point == null) {
            return "";
        } else {
            float box1 = point.x;
            float box2 = point.y;
            // The third value is fixed at 1.0; parsePoint reads only the first two numbers, so the
            // output still parses back to the same point.
            float box3 = 1.0f;

            return "{{" + box1 + ", " + box2 + "}, {" + box3 + "}}";
        }
    }
}
