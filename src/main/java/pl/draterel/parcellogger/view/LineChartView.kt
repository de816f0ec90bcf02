/*
 * A custom Android View that draws time-stamped values as a line chart that can be scrolled
 * sideways, with a value grid, hourly time lines and two shaded rectangles. setData stores the
 * primary series, widens the value range until it spans a multiple of ten, takes the start time
 * from the first point and returns a content width in pixels. draw lays out the background, grid,
 * labels and time lines, then calls drawSeries for each entry of multiSeries and then for series.
 * onTouchEvent changes scrollOffset by drag distance, draw clamps it, and the pendingCenter flag
 * set by setData makes the next draw scroll to the end of the data.
 */
package pl.draterel.parcellogger.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.Style
import android.graphics.Rect
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.draterel.parcellogger.R

/**
 * Simple line chart view.
 */
class LineChartView : View {
    /** Number of grid lines */
    internal val gridCount = 10
    /** Total graph width  */
    @SuppressLint("SimpleDateFormat", "NewApi", "DrawAllocation", "UseSparseArrays")
    internal var totalWidth = 0.0f
    /**
     * Canvas size, stored at the start of each draw; drawSeries reads these, so it gives correct
     * output only when called from draw.
     */
    internal var width = 0
    internal var height = 0
    /**
     * Plot area: the width right of leftPadding and the height between bottomPadding and
     * topPadding.
     */
    internal var plotWidth = 0
    internal var plotHeight = 0
    /**
     * Absolute difference between rangeMax and rangeMin; every value-to-y mapping divides by it,
     * so it must not be zero when a series is drawn.
     */
    internal var valueRange = 0f
    /**
     * Set by setData; the next draw scrolls to the end of the data and then clears it.
     */
    internal var pendingCenter = false
    // Paints
    internal lateinit var backgroundPaint: Paint
    internal lateinit var gridPaint: Paint
    internal lateinit var labelPaint: Paint
    internal lateinit var timeLabelPaint: Paint
    internal lateinit var linePaint: Paint
    internal lateinit var markerPaint: Paint
    internal lateinit var gridLinePaint: Paint
    internal lateinit var accentPaint: Paint
    /**
     * Value levels used for the edges of the shaded rectangles in draw; setData sets them from its
     * high and low arguments.
     */
    internal var highMark = 0
    internal var lowMark = 0
    /**
     * Epoch milliseconds placed at x = leftPadding; both the series and the hourly time lines are
     * positioned relative to it.
     */
    internal var startTime = 0L
    /**
     * Largest scroll allowed to the right, 30dp; draw clamps scrollOffset to at most this and to
     * at least -totalWidth.
     */
    internal val maxScroll = this.dpToPx(30.0f).toInt()
    /**
     * Horizontal translation applied to the canvas after the label column is clipped; negative
     * values move the content left.
     */
    internal var scrollOffset = this.dpToPx(10.0f).toInt()
    internal val dateFormat = SimpleDateFormat("yy/MM/dd HH:mm", Locale.getDefault())
    internal val bounds = Rect()
    /**
     * Integer.MAX_VALUE in rangeMin means no range has been computed yet: setData seeds the range
     * only then, and draw falls back to 0..20.
     */
    internal var rangeMax = Integer.MAX_VALUE
    internal var rangeMin = Integer.MAX_VALUE
    /** Data series to plot  */
    internal var multiSeries = ArrayList<ArrayList<SimpleData>>()
    /**
     * Primary series, drawn after the additional series.
     */
    internal var series = ArrayList<SimpleData>()
    /**
     * Cache of formatted time labels, keyed by the line's timestamp in whole seconds, so each hour
     * is formatted only once.
     */
    internal val timeLabels = SparseArray<String>()
    /** Additional series colors  */
    internal val chartColors: IntArray
    /** Offset of grid start  */
    internal var leftPadding = 0
    /** Offset of grid start  */
    internal var bottomPadding = 0
    /** Offset of grid start  */
    internal var topPadding = 0
    /** One hour width  */
    internal var hourWidth = 0

    /**
     * X of the last touch event, used as the reference point for the next move delta.
     */
    internal var lastTouchX = -1.0f

    /**
     * Every constructor assigns chartColors, because it is a val with no initializer.
     * bottomPadding is three quarters of leftPadding, e.g. 40 px gives 30 px. initPaints must run
     * before any draw, because the paints are lateinit.
     */
    constructor(context: Context) : super(context) {
        chartColors = this.resources.getIntArray(R.array.chart_colors)
        leftPadding = this.resources.getDimension(R.dimen.bottom_padding).toInt()
        bottomPadding = (leftPadding * 0.75f).toInt()
        topPadding = this.dpToPx(16.0f).toInt()
        hourWidth = this.dpToPx(60.0f).toInt()
        this.initPaints()
    }

    /**
     * Construct LineChartView from parsed XML.
     *
     * @param context Application context
     * @param attrs   Additional view attributes
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        chartColors = this.resources.getIntArray(R.array.chart_colors)
        leftPadding = this.resources.getDimension(R.dimen.bottom_padding).toInt()
        bottomPadding = (leftPadding * 0.75f).toInt()
        topPadding = this.dpToPx(16.0f).toInt()
        hourWidth = this.dpToPx(60.0f).toInt()
        this.initPaints()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        chartColors = this.resources.getIntArray(R.array.chart_colors)
        leftPadding = this.resources.getDimension(R.dimen.bottom_padding).toInt()
        bottomPadding = (leftPadding * 0.75f).toInt()
        topPadding = this.dpToPx(16.0f).toInt()
        hourWidth = this.dpToPx(60.0f).toInt()
        this.initPaints()
    }

    /**
     * Renders series on canvas.
     *
     * @param canvas    Canvas to draw on
     * @param dataList  Data series to draw
     * @param serieTime Reference time, replaced by the chart start time
     */
    fun drawSeries(canvas: Canvas, dataList: ArrayList<SimpleData>, serieTime: Long) {
        var serieTime = serieTime
        var max = 0
        var point: SimpleData
        var cValueY: Int
        var i = 0
        var lineIdx = -1
        val len = dataList.size
        // Finds the largest step in the list. max starts at 0, so lists whose steps are all zero
        // or negative give 0.
        for (n in 0 until len) {
            point = dataList[n]
            if (max < point.step) {
                max = point.step
            }
        }
        // The timestamp terms cancel, so this is the largest step in minutes, converted to hours,
        // times hourWidth. Example: step 5 and hourWidth 200 give 5/60*200 ≈ 16.7 px. A list with
        // fewer than two points uses 3 px.
        val pointSpread = if (dataList.size > 1) {
            (1000.0 * 60 * max.toDouble() + dataList[0].timestamp - dataList[0].timestamp) / 1000.0 / 60.0 / 60.0 * this.hourWidth
        } else {
            3.0
        }
        // Four floats per segment, so there is room for 2000 segments.
        val lines = FloatArray(8000)
        var curPoint: SimpleData
        var nextPoint: SimpleData?
        var prevLineX: Double
        var nextLineX: Double
        var nextLineY: Double
        for (j in 0 until len) {
            curPoint = dataList[j]
            if (j < len - 1) {
                nextPoint = dataList[j + 1]
            } else {
                nextPoint = null
            }
            // i counts the points seen so far. On the first point, serieTime is replaced by
            // startTime, so the value passed in never affects positions.
            if (i++ == 0) {
                serieTime = this.startTime
            }
            // X is the number of hours after startTime times hourWidth, plus leftPadding. Example:
            // 90 minutes after start with hourWidth 200 and leftPadding 40 gives 1.5*200+40 = 340.
            prevLineX = (curPoint.timestamp - serieTime) / 1000.0f / 60.0 / 60.0 * this.hourWidth + this.leftPadding
            // Only points inside the visible area are drawn
            if (prevLineX >= -this.scrollOffset.toDouble() + (width / 2) - width / 2 && prevLineX <= -this.scrollOffset.toDouble() + width / 2 + width / 2) {
                // Maps the value to its share of the range, scales it to plotHeight, adds
                // bottomPadding and flips it, because canvas y grows downward. Example: height
                // 500, rangeMin 10, valueRange 20, plotHeight 400, bottomPadding 30 and value 15
                // give 500-(100+30) = 370.
                cValueY = (this.height - ((curPoint.value - this.rangeMin) * this.plotHeight / this.valueRange + this.bottomPadding)).toInt()
                if (nextPoint != null) {
                    nextLineX = (nextPoint.timestamp - serieTime) / 1000.0f / 60.0 / 60.0 * this.hourWidth + this.leftPadding
                    nextLineY = (this.height - ((nextPoint.value - this.rangeMin) * this.plotHeight / this.valueRange + this.bottomPadding)).toDouble()
                    // A segment is added only if the next point is at most twice pointSpread away
                    // horizontally. Wider jumps leave a gap in the line.
                    if (nextLineX - prevLineX <= 2 * pointSpread) {
                        lines[++lineIdx] = prevLineX.toInt().toFloat()
                        lines[++lineIdx] = cValueY.toFloat()
                        lines[++lineIdx] = nextLineX.toInt().toFloat()
                        lines[++lineIdx] = nextLineY.toInt().toFloat()
                    }
                    // i is already one ahead of j, so this holds at the second-to-last point and
                    // puts a dot on the last point. That dot appears only if the second-to-last
                    // point is visible.
                    if (i == dataList.size - 1) {
                        canvas.drawCircle(nextLineX.toInt().toFloat(), nextLineY.toInt().toFloat(), this.dpToPx(3.0f), this.linePaint)
                    }
                }
                // i == 1 only for the first point, which gets a start dot when it is visible.
                if (i == 1) {
                    canvas.drawCircle(prevLineX.toInt().toFloat(), cValueY.toFloat(), Math.floor(this.dpToPx(3.0f).toDouble()).toFloat(), this.linePaint)
                }
            }
        }
        // Passes only the filled part of the buffer. With no segments the count is 0 and nothing
        // is drawn.
        canvas.drawLines(lines, 0, lineIdx + 1, this.linePaint)
    }

    /**
     * Initializes drawing paints and resources.
     */
    fun initPaints() {
        this.backgroundPaint = Paint()
        this.backgroundPaint.style = Style.FILL
        this.backgroundPaint.color = this.resources.getColor(R.color.backgroundColor)
        this.gridPaint = Paint()
        this.gridPaint.style = Style.FILL
        this.gridPaint.color = this.resources.getColor(R.color.gridColor)
        this.labelPaint = Paint()
        this.labelPaint.style = Style.FILL
        this.labelPaint.color = this.resources.getColor(R.color.labelColor)
        this.labelPaint.isAntiAlias = true
        this.labelPaint.textSize = this.resources.getDimension(R.dimen.label_text_size)
        this.timeLabelPaint = Paint()
        this.timeLabelPaint.style = Style.FILL
        this.timeLabelPaint.color = this.resources.getColor(R.color.labelColor)
        this.timeLabelPaint.isAntiAlias = true
        this.timeLabelPaint.textSize = this.resources.getDimension(R.dimen.time_label_text_size)
        this.linePaint = Paint()
        this.linePaint.style = Style.FILL
        this.linePaint.color = Color.GREEN
        this.linePaint.isAntiAlias = true
        // This text size is not used for text drawn with linePaint; draw uses it to offset the
        // time-label baseline.
        this.linePaint.textSize = this.resources.getDimension(R.dimen.label_text_size)
        this.linePaint.strokeWidth = this.dpToPx(2.0f)
        this.markerPaint = Paint()
        this.markerPaint.style = Style.FILL
        this.markerPaint.color = this.resources.getColor(R.color.markerColor)
        this.markerPaint.isAntiAlias = true
        this.gridLinePaint = Paint()
        this.gridLinePaint.style = Style.FILL
        this.gridLinePaint.color = this.resources.getColor(R.color.linesColor)
        this.gridLinePaint.isAntiAlias = true
        this.gridLinePaint.strokeWidth = 1f
        this.accentPaint = Paint()
        this.accentPaint.style = Style.FILL
        this.accentPaint.color = this.resources.getColor(R.color.accentColor)


        // Set label text height for portrait/landscape
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.labelPaint.textSize = this.resources.getDimension(R.dimen.label_text_size)
        } else {
            this.labelPaint.textSize = this.resources.getDimension(R.dimen.label_text_size) * 0.7f
        }
    }

    /**
     * Converts specified density independent pixels value to physical pixel.
     */
    fun dpToPx(value: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, this.resources.displayMetrics)
    }

    /**
     * Set series to draw on view.
     */
    fun setData(values: ArrayList<SimpleData>, high: Int, low: Int): Double {
        var poi: SimpleData? = null // Point of interest

        // Resetting startTime to 0 makes the first point's timestamp always win in the check
        // below.
        this.pendingCenter = true
        this.startTime = 0
        this.series = values

        // Determine min / max range
        if (this.rangeMin == Integer.MAX_VALUE && values.size > 0) {
            val last = values[values.size - 1]
            this.rangeMin = (last.value - 1).toInt()
            this.rangeMax = (last.value + 1).toInt()

            this.highMark = 0
            this.lowMark = 0
        }
        // Widens the range so each value has at least a margin of one. The marks cleared here are
        // overwritten with high and low further down.
        for (point in values) {
            this.highMark = 0
            this.lowMark = 0
            if (this.rangeMax < point.value) {
                this.rangeMax = (1 + point.value).toInt()
            }
            if (this.rangeMin > point.value) {
                this.rangeMin = (point.value - 1).toInt()
            }
        }

        // Keeps valueRange from being zero.
        if (this.rangeMax == this.rangeMin) {
            this.rangeMax += 1
        }
        // Widens the range one step at a time, lowering the minimum on odd passes and raising the
        // maximum on even ones, until the range divides by ten. The ten grid steps then land on
        // whole values. Example: 11..13 (range 2) takes eight passes and ends at 7..17 (range 10).
        run {
            var i = 0
            var valueRange = 0f
            do {
                if (i > 0) {
                    if (i % 2 == 0) {
                        this.rangeMax += 1
                    } else {
                        this.rangeMin -= 1
                    }
                }
                this.valueRange = Math.abs(this.rangeMax - this.rangeMin).toFloat()
                valueRange = this.valueRange
                i++
            } while (valueRange % 10 != 0f)
        }
        if (values.isEmpty()) {
            this.startTime = System.currentTimeMillis()
        } else {
            val first = values[0]
            if (first.timestamp < this.startTime || this.startTime == 0L) {
                this.startTime = first.timestamp
            }
        }
        this.highMark = high
        this.lowMark = low

        // Requests a redraw from any thread; the width below is computed without waiting for it.
        this.postInvalidate()

        // Calculate final width

        if (values.isNotEmpty()) {
            poi = values[values.size - 1]
        }

        // With no points, the marks and range come from the arguments, the start time from the
        // clock, and no graph width is added.
        if (values.size == 0) {
            this.highMark = high
            this.lowMark = low
            this.rangeMin = high
            this.rangeMax = low
            this.startTime = System.currentTimeMillis()
        }
        var graphWidth = 0.0
        if (poi != null) {
            // Spacing for time label
            this.hourWidth = (this.timeLabelPaint.measureText("2015-09-00 00:00") * 1.3f).toInt()
            // Hours between chart start and last point
            var duration = Math.ceil(((poi.timestamp - this.startTime) / 1000.0f / 60.0f / 60.0f).toDouble())
            if (duration == 0.0) {
                duration = 1.0
            }
            graphWidth = this.hourWidth * duration
            this.totalWidth = graphWidth.toFloat()
        }
        // Content width in pixels for the caller: label column plus graph plus 20dp. Empty data
        // gives leftPadding + 20dp.
        return this.leftPadding + graphWidth + this.dpToPx(20.0f)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // Clamp scroll offset
        if (this.scrollOffset > maxScroll) {
            this.scrollOffset = maxScroll
        }
        if (this.scrollOffset < -this.totalWidth) {
            this.scrollOffset = (-this.totalWidth).toInt()
        }
        // Grid lines
        val grid = FloatArray(gridCount * 4 + 4)
        // Time lines
        val timeLines = FloatArray(400)
        // Timestamp of a time line
        var tsHour: Long
        // Position of a time line
        var sX: Float
        var i: Int
        var j = 0
        var didx = -1

        // Space for time label
        this.hourWidth = (this.timeLabelPaint.measureText("2015-09-00 00:00") * 1.3f).toInt()

        // Background
        bounds.set(0, 0, canvas.width, canvas.height)
        canvas.drawRect(bounds, this.backgroundPaint)

        this.width = canvas.width
        this.height = canvas.height

        // Dimensions of graph
        this.plotWidth = this.width - this.leftPadding
        this.plotHeight = this.height - this.bottomPadding - this.topPadding

        if (this.rangeMin != Integer.MAX_VALUE) {
            i = this.rangeMin
            j = this.rangeMax
        } else {
            i = 0
            j = 20
        }
        this.valueRange = Math.abs(j - i).toFloat()

        // Value step between adjacent horizontal grid lines.
        val value = this.valueRange / 10.0f

        // Safety area
        bounds.left = this.leftPadding
        // Two gridPaint rectangles from leftPadding to the canvas edge: one from the top down to
        // the lowMark level, then one from the highMark level down to the plot bottom.
        bounds.bottom = (this.height.toFloat() - (this.bottomPadding + (this.lowMark - i) * this.plotHeight / this.valueRange)).toInt()
        canvas.drawRect(bounds, this.gridPaint)
        bounds.top = (this.height.toFloat() - (this.bottomPadding + (this.highMark - i) * this.plotHeight / this.valueRange)).toInt()
        bounds.bottom = this.getHeight() - this.bottomPadding
        canvas.drawRect(bounds, this.gridPaint)

        // Horizontal grid
        for (d in 0..this.gridCount) {
            grid[++didx] = this.leftPadding.toFloat()
            grid[++didx] = this.height.toFloat() - (this.bottomPadding.toFloat() + this.plotHeight.toFloat() / 10.0f * d.toFloat())
            grid[++didx] = (this.leftPadding + this.plotWidth).toFloat()
            grid[++didx] = this.height.toFloat() - (this.bottomPadding.toFloat() + this.plotHeight.toFloat() / 10.0f * d.toFloat())

            // Label
            val label: String
            // One decimal when the spread of absolute bounds is under ten, whole numbers
            // otherwise. Example: 7..17 gives 17-7 = 10, so the labels are 7, 8, ... 17.
            if (Math.abs(j) - Math.abs(i) < 10) {
                label = String.format(Locale.getDefault(), "%.1f", i + d.toFloat() * value)
            } else {
                label = "" + (i + d * value).toInt()
            }

            val tw = this.labelPaint.measureText(label)

            // Right-aligned 4dp left of the grid start, with the baseline lowered by 30% of the
            // text size so the text sits around the line.
            canvas.drawText(label, this.leftPadding - tw - this.dpToPx(4.0f), this.height.toFloat() - (this.bottomPadding + this.plotHeight.toFloat() / this.gridCount * d - this.labelPaint.textSize * 0.3f), this.labelPaint)
        }
        canvas.drawLines(grid, this.gridLinePaint)
        // Clip left
        canvas.clipRect(this.leftPadding, 0, this.width, this.height)
        canvas.translate(this.scrollOffset.toFloat(), 0.0f)

        // Vertical time grid
        didx = -1
        i = 0
        // Starts in minute zero
        j = 0
        // Each pass is one hour: i advances by hourWidth until it covers width - scrollOffset.
        // tsHour is startTime truncated to a whole hour of epoch time, plus j minutes. Example: a
        // start at 10:25 puts the first line at 10:00, 25/60 of an hour left of leftPadding.
        while (i < this.width - this.scrollOffset) {
            tsHour = j * 60L * 1000 + this.startTime / 1000 / 60 / 60 * 1000 * 60 * 60
            sX = (tsHour - this.startTime) / 1000.0f / 60.0f / 60.0f * hourWidth + this.leftPadding
            if (sX >= -this.scrollOffset.toDouble() + (width / 2) - width / 2 && sX <= -this.scrollOffset.toDouble() + width / 2 + width / 2) {
                val tsLabelId = (tsHour / 1000).toInt()
                val time: String
                if (this.timeLabels.indexOfKey(tsLabelId) >= 0) {
                    time = this.timeLabels[tsLabelId]
                } else {
                    time = this.dateFormat.format(Date(tsHour))
                    this.timeLabels.put(tsLabelId, time)
                }
                // Vertical lines
                timeLines[++didx] = sX.toInt().toFloat()
                timeLines[++didx] = 0f
                timeLines[++didx] = sX.toInt().toFloat()
                timeLines[++didx] = (this.height - this.bottomPadding).toFloat()
                // Time labels sit below the plot, offset by 1.15 times linePaint's text size.
                canvas.drawText(time, sX, this.height - this.bottomPadding + this.linePaint.textSize * 1.15f, this.timeLabelPaint)
            }
            j += 60
            i += this.hourWidth
        }
        canvas.drawLines(timeLines, 0, didx + 1, this.gridLinePaint)

        // Additional series
        if (this.multiSeries.size > 0) {
            val len = this.multiSeries.size
            for (di in 0 until len) {
                val dataList = this.multiSeries[di]
                this.linePaint.color = this.chartColors[di]
                this.drawSeries(canvas, dataList, 0L)
            }
        }
        // Primary series
        if (this.series.size > 0) {
            this.drawSeries(canvas, this.series, 0L)
        }
        // Scrolls so the end of the data (totalWidth) sits at mid-canvas, then redraws. Example:
        // totalWidth 1200 on an 800 px canvas gives scrollOffset -800. The next draw's clamp then
        // applies.
        if (this.pendingCenter) {
            this.scrollOffset = (-(this.totalWidth - canvas.width / 2)).toInt()
            this.pendingCenter = false
            this.invalidate()
        }
    }

    /**
     * Same portrait/landscape label size rule as in initPaints, applied to the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Set label text height for portrait/landscape
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.labelPaint.textSize = this.resources.getDimension(R.dimen.label_text_size)
        } else {
            this.labelPaint.textSize = this.resources.getDimension(R.dimen.label_text_size) * 0.7f
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = this.measuredWidth
        val height = this.measuredHeight

        // Resizes the shared rect to the measured size; draw resets it from the canvas anyway.
        bounds.set(0, 0, width, height)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> this.lastTouchX = event.x
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - this.lastTouchX
                this.scrollOffset += dx.toInt()
                this.lastTouchX = event.x
            }
            MotionEvent.ACTION_UP -> this.lastTouchX = event.x
        }
        this.invalidate()
        return true
    }
}
