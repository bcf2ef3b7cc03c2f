/*
 * Describes one signature stamp and groups stamps for batch signing. Most fields are fixed at
 * construction; the two percentages and the extra text line stay mutable, and the twelve-argument
 * constructor derives the percentages from the page size. groupByBatch keys each (file, stamp)
 * pair on the stamp fields batch signing compares, so stamps that differ only in absolute
 * position, type, image path or text line share a group. equals and hashCode cover every field,
 * the mutable ones included.
 */
package pt.ano.dss;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import pt.ano.dss.util.Tuple;

/**
 * O carimbo de uma assinatura: posição absoluta (x, y, largura, altura) e em percentagem da página,
 * página, razão, local, imagem e texto extra. Uma página inferior a 1 indica a última página do
 * documento.
 */
public class AnoStamp {

    private final float x;
    private final float y;
    private final int page;
    private final float width;
    private final float height;
    private final String reason;
    private final String type;
    private final String area;
    private final String stampPath;
    private final boolean visible;
    /**
     * Stays 0 with the ten-argument constructor until setxPercentage is called.
     */
    private float xPercentage;
    private float yPercentage;
    private String line1;

    public AnoStamp(float x, float y, int page, float width, float height, String reason, String type, String area,
            String stampPath, boolean visible) {
        this.x = x;
        this.y = y;
        this.page = page;
        this.width = width;
        this.height = height;
        this.reason = reason;
        this.type = type;
        this.area = area;
        this.stampPath = stampPath;
        this.visible = visible;
    }

    /**
     * As percentagens são calculadas a partir do tamanho da página (0.1 quando o tamanho é zero).
     */
    public AnoStamp(float x, float y, int page, float width, float height, String reason, String type, String area,
            String stampPath, boolean visible, float pageWidth, float pageHeight) {
        this(x, y, page, width, height, reason, type, area, stampPath, visible);
        // Example: x 100 on a page 500 wide gives 0.2; a zero width gives 0.1 instead of an
        // infinite or NaN quotient.
        this.xPercentage = pageWidth == 0 ? 0.1f : x / pageWidth;
        this.yPercentage = pageHeight == 0 ? 0.1f : y / pageHeight;
    }

    /**
     * Agrupa os pares (ficheiro, carimbo) cujos carimbos coincidem em tudo o que a assinatura em
     * lote usa (página, última página, posição, tamanho, visibilidade, local e razão), pela ordem
     * em que aparecem.
     */
    public static Map<List<Object>, List<Tuple<String, AnoStamp>>> groupByBatch(List<Tuple<String, AnoStamp>> pairs) {
        Map<List<Object>, List<Tuple<String, AnoStamp>>> groups = new LinkedHashMap<>();
        for (Tuple<String, AnoStamp> pair : pairs) {
            AnoStamp s = pair.getSecond();
            // Math.max folds every last-page value to 1, and the isLastPage flag keeps those apart
            // from a real page 1: pages -1 and 0 both key as (true, 1, ...), page 1 as (false, 1,
            // ...). The key is a List compared element by element, so boxed floats match by
            // Float.equals, where 0.0 and -0.0 differ.
            List<Object> key = Arrays.asList(s.isLastPage(), Math.max(1, s.page), s.xPercentage, s.yPercentage,
                    s.width, s.height, s.visible, s.area, s.reason);
            // LinkedHashMap keeps groups in the order their first pair appears, and each group
            // keeps its pairs in input order.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(pair);
        }
        return groups;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getPage() {
        return page;
    }

    /**
     * Page 0 and every negative page mean the last page.
     */
    public boolean isLastPage() {
        return page < 1;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getReason() {
        return reason;
    }

    /**
     * The location is kept in the area field.
     */
    public String getLocation() {
        return area;
    }

    public String getStampPath() {
        return stampPath;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getxPercentage() {
        return xPercentage;
    }

    public void setxPercentage(float xPercentage) {
        this.xPercentage = xPercentage;
    }

    public float getyPercentage() {
        return yPercentage;
    }

    public void setyPercentage(float yPercentage) {
        this.yPercentage = yPercentage;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AnoStamp))
            return false;
        AnoStamp s = (AnoStamp) o;
        return x == s.x && y == s.y && page == s.page && width == s.width && height == s.height
                && visible == s.visible && xPercentage == s.xPercentage && yPercentage == s.yPercentage
                && Objects.equals(reason, s.reason) && Objects.equals(type, s.type) && Objects.equals(area, s.area)
                && Objects.equals(stampPath, s.stampPath) && Objects.equals(line1, s.line1);
    }

    /**
     * Covers the fields that setters change, so changing a percentage or line1 on a stamp held as
     * a hash key or in a hash set leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(x, y, page, width, height, reason, type, area, stampPath, visible, xPercentage,
                yPercentage, line1);
    }
}
