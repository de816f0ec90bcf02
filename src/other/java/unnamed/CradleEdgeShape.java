/*
 * Draws one edge of a shape as a straight line with a circular cradle cut into its middle, sized
 * to a circle of fabDiameter plus cradleRadius on each side. buildEdge joins the straight parts to
 * the cradle through small arcs of radius cradleMargin. interpolation scales both that margin and
 * the vertical offset. When fabDiameter is 0, or the offset is so large that the circle no longer
 * reaches the edge, the edge stays a straight line.
 */
package unnamed;

public class CradleEdgeShape extends EdgeTreatment {

    public float cradleRadius = 0.0F;
    public float cradleMargin = 0.0F;
    public float cradleVerticalOffset = 0.0F;

    /**
     * Shift of the cradle centre from the edge midpoint; the constructor sets it to 0.
     */
    public float horizontalOffset = 0.0F;
    public float fabDiameter = 0.0F;

    public CradleEdgeShape(float cradleRadius, float cradleMargin, float cradleVerticalOffset) {
        this.cradleRadius = cradleRadius;
        this.cradleMargin = cradleMargin;
        this.cradleVerticalOffset = cradleVerticalOffset;

        // A negative vertical offset is rejected, while zero passes.
        if (cradleVerticalOffset < 0.0F) {
            throw new IllegalArgumentException("cradleVerticalOffset must be positive.");
        } else {
            horizontalOffset = 0.0F;
        }
    }

    @Override
    public void buildEdge(float length, float interpolation, ShapePath shapePath) {
        if (fabDiameter == 0.0F) {
            shapePath.lineTo(length, 0.0F);
            return;
        }

        // Radius of the cradle circle: radius 4 and diameter 56 give (8 + 56) / 2 = 32.
        float halfCradleSize = ((float) cradleRadius * 2.0F + (float) fabDiameter) / 2.0F;
        float cradleP = cradleMargin * interpolation;
        float cradleCenterX = length / 2.0F + (float) horizontalOffset;
        float verticalOffset = StringUtils2.computeOffset(
                1.0F, interpolation, halfCradleSize, (float) cradleVerticalOffset * interpolation);
        if (verticalOffset / halfCradleSize >= 1.0F) {
            shapePath.lineTo(length, 0.0F);
            return;
        }

        float distanceBetweenCenters = (halfCradleSize + cradleP);
        float distanceCenterToPeak = verticalOffset + cradleP;
        // Pythagoras between the cradle centre and the centre of a margin arc: they lie
        // halfCradleSize + cradleP apart, with a vertical gap of verticalOffset + cradleP. With
        // 32, 8 and offset 0 this gives sqrt(40² − 8²) ≈ 39.2, so the margin arcs are centred
        // about 39.2 either side of cradleCenterX.
        float horizontalOffsetFromCenterToIntersection =
                (float) Math.sqrt(
                        (distanceBetweenCenters * distanceBetweenCenters)
                                - (distanceCenterToPeak * distanceCenterToPeak));
        float leftIntersection = cradleCenterX - horizontalOffsetFromCenterToIntersection;
        float rightIntersection = cradleCenterX + horizontalOffsetFromCenterToIntersection;
        // Angle from vertical at the margin-arc centre toward the cradle centre; atan(39.2 / 8) ≈
        // 78.5°, which leaves angleLeftToRight ≈ 11.5°.
        float angleFromIntersectionToCenter = (float) Math.toDegrees(Math.atan(horizontalOffsetFromCenterToIntersection / distanceCenterToPeak));
        float angleLeftToRight = 90.0F - angleFromIntersectionToCenter;

        // Add left margin
        shapePath.lineTo(leftIntersection - cradleP, 0);

        // Cradle left side, from the margin
        shapePath.addArc(
                leftIntersection - cradleP,
                0,
                leftIntersection + cradleP,
                2 * cradleP,
                270,
                angleFromIntersectionToCenter);

        // Cradle from left side to right side
        shapePath.addArc(
                cradleCenterX - halfCradleSize,
                -halfCradleSize - verticalOffset,
                cradleCenterX + halfCradleSize,
                halfCradleSize - verticalOffset,
                180 - angleLeftToRight,
                angleLeftToRight * 2 - 180);

        // Cradle right side, up to the margin
        shapePath.addArc(
                rightIntersection - cradleP,
                0,
                rightIntersection + cradleP,
                2 * cradleP,
                270 - angleFromIntersectionToCenter,
                angleFromIntersectionToCenter);

        // Add right margin
        shapePath.lineTo(length, 0);
    }
}
