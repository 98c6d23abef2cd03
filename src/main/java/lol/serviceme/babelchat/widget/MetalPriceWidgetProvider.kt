/*
 * Drives a home-screen widget that shows metal prices and exchange rates. An inexact alarm fires
 * every ten minutes, and refreshes also start from widget updates and boot. Each refresh fetches a
 * snapshot through the repository on a background dispatcher and falls back to the cached snapshot
 * if the fetch fails. It then rebuilds the RemoteViews for every widget id on the main thread. The
 * cache-updated broadcast, option changes and notifyDataChanged redraw without any network call.
 * buildViews chooses the layout from the widget's size options: either a compact two-column grid,
 * or a detailed grid of two or three columns with optional exchange rows and a status line.
 */
package lol.serviceme.babelchat.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lol.serviceme.babelchat.MainActivity
import lol.serviceme.babelchat.R
import lol.serviceme.babelchat.data.Constants
import lol.serviceme.babelchat.data.MetalPriceRepository
import lol.serviceme.babelchat.data.MetalPriceSnapshot
import lol.serviceme.babelchat.data.MetalWidgetItem

class MetalPriceWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Re-arms the repeating alarm on every update. The PendingIntent always has the same
        // action and request code, so the new alarm replaces the scheduled one instead of adding a
        // second.
        scheduleRefresh(context)
        refreshWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize only redraws from the cached snapshot and never fetches. A null cache gives the
        // "no data" view.
        val snapshot = MetalPriceRepository(context).loadCached()
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId, snapshot))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Looks up every live widget id for this provider on each broadcast, so the custom actions
        // redraw all widgets rather than only those named in the intent.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MetalPriceWidgetProvider::class.java))
        when (intent.action) {
            ACTION_REFRESH -> {
                scheduleRefresh(context)
                refreshWidgets(context, appWidgetManager, appWidgetIds)
            }
            // Redraws from cache with no power-state check and no fetch, so it works even while
            // the screen is off.
            ACTION_CACHE_UPDATED -> updateCachedWidgets(context, appWidgetManager, appWidgetIds)
            Intent.ACTION_BOOT_COMPLETED -> {
                // Alarms do not survive a reboot. The boot broadcast re-arms the alarm, but only
                // when at least one widget exists.
                if (appWidgetIds.isNotEmpty()) {
                    scheduleRefresh(context)
                    refreshWidgets(context, appWidgetManager, appWidgetIds)
                }
            }
            else -> super.onReceive(context, intent)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        scheduleRefresh(context)
    }

    override fun onDisabled(context: Context) {
        // Cancels the alarm before the base handling, so no further refresh broadcasts arrive once
        // the last widget is removed.
        cancelRefresh(context)
        super.onDisabled(context)
    }

    private fun refreshWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        if (appWidgetIds.isEmpty()) return
        // When the device is not interactive or is dozing, the widgets keep their current views
        // and nothing is fetched.
        if (!canRefreshNow(context)) return
        // goAsync is called before the in-flight check, so the pending result is always finished.
        // If another refresh already holds the flag, it is finished at once and this broadcast
        // does nothing.
        val pendingResult = goAsync()
        if (!isRefreshInFlight.compareAndSet(false, true)) {
            pendingResult.finish()
            return
        }

        // A fresh scope is used for each refresh. The finally block clears the shared flag and
        // finishes the broadcast whether the fetch, the fallback or the view building throws.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val repository = MetalPriceRepository(context)
                val fallbackSnapshot = repository.loadCached()
                // Any exception from refresh is logged and swallowed. If the refresh fails or
                // yields a null snapshot, the cached one is shown instead. If that is also null,
                // buildViews shows the no-data text.
                val snapshot = runCatching { repository.refresh(fallbackSnapshot).snapshot }
                    .onFailure { error ->
                        Log.w(TAG, "widget refresh failed, keep cached data: ${error.message}")
                    }
                    .getOrNull() ?: fallbackSnapshot

                // Widget updates are pushed from the main dispatcher after the fetch completes on
                // IO.
                withContext(Dispatchers.Main) {
                    appWidgetIds.forEach { appWidgetId ->
                        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId, snapshot))
                    }
                }
            } finally {
                isRefreshInFlight.set(false)
                pendingResult.finish()
            }
        }
    }

    private fun updateCachedWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        if (appWidgetIds.isEmpty()) return
        val snapshot = MetalPriceRepository(context).loadCached()
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId, snapshot))
        }
    }

    /**
     * Builds one complete widget for a single id. The click intent uses the widget id as its
     * request code, so each widget gets its own PendingIntent.
     */
    private fun buildViews(context: Context, appWidgetId: Int, snapshot: MetalPriceSnapshot?): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_metal_price)
        val openIntent = Intent(context, MainActivity::class.java)
            .setAction(Constants.OPEN_METALS_ACTION)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(
                context,
                appWidgetId,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        // Both containers are cleared first so that only the children added below are present.
        views.removeAllViews(R.id.widget_exchange_container)
        views.removeAllViews(R.id.widget_metal_container)

        // With no snapshot, only the status text and the click target are set. Container and
        // status visibility stay as the layout defines them.
        if (snapshot == null) {
            views.setTextViewText(R.id.widget_status, "暂无行情数据，点击查看")
            return views
        }

        // Size values are in dp. A missing minimum falls back to the minimum constants, so a
        // widget that reports no options is not treated as minimum-sized.
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, MINIMUM_WIDGET_WIDTH)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, MINIMUM_WIDGET_HEIGHT)
        val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        // Takes the larger of the reported min and max. A missing max defaults to 0, so the min
        // wins. Example: min 250x110 and max 320x180 give width 320 and height 180.
        val width = maxOf(minWidth, maxWidth)
        val height = maxOf(minHeight, maxHeight)
        // The compact layout needs both dimensions below 180. For 320x180 this is false, the
        // layout is large (320 >= 300), exchange is hidden (180 < 190) and the status line is
        // shown (180 >= 140).
        val minimumLayout = width < MINIMUM_WIDGET_WIDTH && height < MINIMUM_WIDGET_HEIGHT
        val largeLayout = width >= DETAILED_WIDGET_WIDTH
        val showExchange = shouldShowExchange(width, height, minimumLayout)
        val showStatus = height >= STATUS_MIN_HEIGHT

        views.setViewVisibility(R.id.widget_exchange_container, if (showExchange) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_status, if (showStatus) View.VISIBLE else View.GONE)
        if (showExchange) {
            snapshot.displayExchangeRates().forEach { rate ->
                val exchangeView = RemoteViews(context.packageName, R.layout.widget_large_exchange_item).apply {
                    setTextViewText(R.id.widget_exchange_name, rate.name)
                    setTextViewText(R.id.widget_exchange_value, rate.price)
                }
                views.addView(R.id.widget_exchange_container, exchangeView)
            }
        }
        // The compact path ignores the column decision and always uses two slots per row.
        val items = snapshot.widgetItems()
        if (minimumLayout) {
            buildSmallLayout(views, context, items, smallItemCapacity(height, showStatus))
        } else {
            // Example with width 320, height 180, 7 items, large layout, no exchange and status
            // shown: two columns fit (180-38)/50=2 rows, which is 4 items. That is fewer than 7,
            // and three columns fit 142/34=4 rows, which is 12 items, so three columns are chosen.
            val useThreeDetailedColumns = shouldUseThreeColumns(
                widgetWidth = width,
                widgetHeight = height,
                itemCount = items.size,
                showExchange = showExchange,
                isLarge = largeLayout,
                showStatus = showStatus,
            )
            val detailedColumns = if (useThreeDetailedColumns) 3 else 2
            // Items beyond what the chosen column count can fit are dropped. In the example above,
            // all 7 fit within the capacity of 12.
            val visibleItems = items.take(
                detailedItemCapacity(
                    widgetHeight = height,
                    showExchange = showExchange,
                    isLarge = largeLayout,
                    showStatus = showStatus,
                    columns = detailedColumns,
                ),
            )
            val configuredSlots = if (useThreeDetailedColumns) {
                intArrayOf(
                    R.id.widget_large_slot_one,
                    R.id.widget_large_slot_two,
                    R.id.widget_large_slot_three,
                )
            } else {
                intArrayOf(R.id.widget_large_slot_one, R.id.widget_large_slot_two)
            }
            buildLargeLayout(
                views = views,
                context = context,
                items = visibleItems,
                itemLayout = if (largeLayout && !useThreeDetailedColumns) R.layout.widget_large_item else R.layout.widget_medium_large_item,
                style = detailedItemStyle(
                    widgetHeight = height,
                    showExchange = showExchange,
                    isLarge = largeLayout,
                    showStatus = showStatus,
                    itemCount = visibleItems.size,
                    columns = detailedColumns,
                ),
                columns = detailedColumns,
                slots = configuredSlots,
            )
        }
        // The timestamp is written even when the status view is hidden.
        views.setTextViewText(R.id.widget_status, "数据更新：${formatSavedAt(snapshot.savedAt)}")
        return views
    }

    private fun formatSavedAt(savedAt: Long): String {
        // A new formatter is created on each call, because SimpleDateFormat instances must not be
        // shared across threads. It uses the device's default time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        return formatter.format(Date(savedAt))
    }

    private fun buildSmallLayout(views: RemoteViews, context: Context, items: List<MetalWidgetItem>, maxItems: Int) {
        // Items are split by id prefix. Example: domestic [a,b,c], international [x,y] and a
        // capacity of 4 give a, b, x, y.
        val international = items.filter { it.id.startsWith("international-") }
        val domestic = items.filterNot { it.id.startsWith("international-") }
        // First two domestic items, then the international ones, then the remaining domestic ones.
        val smallItems = (domestic.take(2) + international + domestic.drop(2)).take(maxItems)
        addRows(
            views = views,
            context = context,
            items = smallItems,
            columns = 2,
            rowLayout = R.layout.widget_small_row,
            slots = intArrayOf(R.id.widget_small_slot_one, R.id.widget_small_slot_two),
            itemLayout = R.layout.widget_small_item,
        ) { item, itemView ->
            itemView.setTextViewText(R.id.widget_small_name, item.name)
            itemView.setTextViewText(R.id.widget_small_price, item.price)
            // A null change is written as empty text and its view is hidden. A blank change is
            // hidden too.
            itemView.setTextViewText(R.id.widget_small_change, item.changePercent.orEmpty())
            itemView.setViewVisibility(
                R.id.widget_small_change,
                if (item.changePercent.isNullOrBlank()) View.GONE else View.VISIBLE,
            )
            // The text colour is set even when the change view is hidden.
            itemView.setTextColor(R.id.widget_small_change, changeColor(item.changePercent))
        }
    }

    private fun buildLargeLayout(
        views: RemoteViews,
        context: Context,
        items: List<MetalWidgetItem>,
        itemLayout: Int,
        style: DetailedItemStyle,
        columns: Int,
        slots: IntArray,
    ) {
        addRows(
            views = views,
            context = context,
            items = items,
            columns = columns,
            rowLayout = style.rowLayout,
            slots = slots,
            itemLayout = itemLayout,
        ) { item, itemView ->
            itemView.setTextViewTextSize(R.id.widget_large_name, TypedValue.COMPLEX_UNIT_SP, style.nameSize)
            itemView.setTextViewTextSize(R.id.widget_large_price, TypedValue.COMPLEX_UNIT_SP, style.priceSize)
            itemView.setTextViewTextSize(R.id.widget_large_thb_price, TypedValue.COMPLEX_UNIT_SP, style.thbSize)
            itemView.setTextViewText(R.id.widget_large_name, item.name)
            itemView.setTextViewText(R.id.widget_large_price, item.price)
            itemView.setTextViewText(R.id.widget_large_thb_price, item.thbPrice)
            itemView.setTextViewText(R.id.widget_large_change, item.changePercent.orEmpty())
            itemView.setViewVisibility(
                R.id.widget_large_change,
                if (item.changePercent.isNullOrBlank()) View.GONE else View.VISIBLE,
            )
            itemView.setTextColor(R.id.widget_large_change, changeColor(item.changePercent))
            // The copper label text is set on every item but shown only for the item whose id is
            // exactly "copper".
            itemView.setTextViewText(R.id.widget_large_copper_label, "铜锭")
            itemView.setViewVisibility(R.id.widget_large_copper_label, if (item.id == "copper") View.VISIBLE else View.GONE)
        }
    }

    private fun <T> addRows(
        views: RemoteViews,
        context: Context,
        items: List<T>,
        columns: Int,
        rowLayout: Int,
        slots: IntArray,
        itemLayout: Int,
        configure: (T, RemoteViews) -> Unit,
    ) {
        // Example: 5 items in 2 columns make rows of 2, 2 and 1. The last row's second slot stays
        // empty after removeAllViews. A row only fills as many items as there are slot ids.
        items.chunked(columns).forEach { rowItems ->
            val rowView = RemoteViews(context.packageName, rowLayout)
            slots.forEachIndexed { index, slotId ->
                rowView.removeAllViews(slotId)
                rowItems.getOrNull(index)?.let { item ->
                    val itemView = RemoteViews(context.packageName, itemLayout)
                    configure(item, itemView)
                    rowView.addView(slotId, itemView)
                }
            }
            views.addView(R.id.widget_metal_container, rowView)
        }
    }

    /**
     * Text sizes are in sp and are applied to the name, price and THB price views. rowLayout
     * selects the row container used by addRows.
     */
    private data class DetailedItemStyle(
        val nameSize: Float,
        val priceSize: Float,
        val thbSize: Float,
        val rowLayout: Int,
    )

    private fun shouldUseThreeColumns(
        widgetWidth: Int,
        widgetHeight: Int,
        itemCount: Int,
        showExchange: Boolean,
        isLarge: Boolean,
        showStatus: Boolean,
    ): Boolean {
        /**
         * Three columns are considered only at 270dp or wider, when the item count is positive,
         * and when two columns cannot fit every item. Even then they are chosen only if they fit
         * strictly more items.
         */
        if (widgetWidth < THREE_COLUMN_MIN_WIDTH || itemCount <= 0) return false
        val twoColumnCapacity = detailedItemCapacity(widgetHeight, showExchange, isLarge, showStatus, columns = 2)
        if (twoColumnCapacity >= itemCount) return false
        return detailedItemCapacity(widgetHeight, showExchange, isLarge, showStatus, columns = 3) > twoColumnCapacity
    }

    private fun smallItemCapacity(widgetHeight: Int, showStatus: Boolean): Int {
        // The row count is floored at 1, so at least 2 items always show. Example: height 170 with
        // status gives (170-38)/36=3 rows, so 6 items.
        val rows = ((widgetHeight - contentFixedHeight(showStatus)) / SMALL_ROW_HEIGHT).coerceAtLeast(1)
        return rows * 2
    }

    private fun detailedItemCapacity(
        widgetHeight: Int,
        showExchange: Boolean,
        isLarge: Boolean,
        showStatus: Boolean,
        columns: Int,
    ): Int {
        // Subtracts fixed chrome, optional status and optional exchange space, then divides by the
        // row height for the column count. Integer division rounds down, and the result is floored
        // at one row.
        val rows = ((widgetHeight - contentFixedHeight(showStatus) - exchangeReservedHeight(showExchange)) /
            when {
                columns == 3 -> THREE_COLUMN_ROW_HEIGHT
                isLarge -> DETAILED_ROW_HEIGHT
                else -> MEDIUM_DETAILED_ROW_HEIGHT
            })
            .coerceAtLeast(1)
        return rows * columns
    }

    private fun contentFixedHeight(showStatus: Boolean): Int =
        CONTENT_FIXED_HEIGHT + if (showStatus) STATUS_HEIGHT else 0

    private fun exchangeReservedHeight(showExchange: Boolean): Int =
        if (showExchange) EXCHANGE_HEIGHT else 0

    private fun detailedItemStyle(
        widgetHeight: Int,
        showExchange: Boolean,
        isLarge: Boolean,
        showStatus: Boolean,
        itemCount: Int,
        columns: Int,
    ): DetailedItemStyle {
        // Ceiling division of items by columns. For example, 7 items in 3 columns give 3 rows.
        // Zero items still count as one row.
        val rowCount = ((itemCount + columns - 1) / columns).coerceAtLeast(1)
        val availableHeight =
            widgetHeight - contentFixedHeight(showStatus) - exchangeReservedHeight(showExchange) - rowCount * COMPACT_ROW_MARGIN
        // Negative space is clamped to 0, so very short widgets get the smallest style rather than
        // a negative row height. Example: (180-38-12)/3 = 43, which picks 11/15/11 for three
        // columns.
        val rowHeight = availableHeight.coerceAtLeast(0) / rowCount
        if (columns == 3) {
            return when {
                rowHeight >= 40 -> DetailedItemStyle(11f, 15f, 11f, R.layout.widget_large_row_three)
                rowHeight >= 34 -> DetailedItemStyle(10f, 13f, 10f, R.layout.widget_large_row_three)
                else -> DetailedItemStyle(9f, 12f, 9f, R.layout.widget_large_row_three)
            }
        }
        return if (isLarge) {
            // Text grows with the row height beyond 58dp, within fixed bounds.
            val surplus = (rowHeight - 58).coerceAtLeast(0).toFloat()
            DetailedItemStyle(
                nameSize = (13f + surplus * 0.20f).coerceIn(13f, 20f),
                priceSize = (17f + surplus * 0.34f).coerceIn(17f, 28f),
                thbSize = (14f + surplus * 0.23f).coerceIn(14f, 21f),
                rowLayout = if (rowHeight >= 96) R.layout.widget_large_row_spacious else R.layout.widget_large_row,
            )
        } else {
            // Medium sizes are fixed steps by row height and do not scale continuously.
            when {
                rowHeight >= 64 -> DetailedItemStyle(13f, 17f, 13f, R.layout.widget_large_row_spacious)
                rowHeight >= 50 -> DetailedItemStyle(12f, 16f, 12f, R.layout.widget_large_row)
                rowHeight >= 42 -> DetailedItemStyle(11f, 15f, 11f, R.layout.widget_large_row)
                else -> DetailedItemStyle(10f, 13f, 10f, R.layout.widget_large_row)
            }
        }
    }

    /**
     * Exchange rows appear only in the non-compact layout, at least 300dp wide and 190dp tall.
     */
    private fun shouldShowExchange(widgetWidth: Int, widgetHeight: Int, isMinimum: Boolean): Boolean =
        !isMinimum &&
            widgetWidth >= DETAILED_WIDGET_WIDTH &&
            widgetHeight >= EXCHANGE_MIN_HEIGHT

    private fun changeColor(changePercent: String?): Int {
        // Strips "%" and "+" before parsing. For example, "+1.25%" parses to 1.25 and gets the
        // positive colour. Null or unparseable text gets the same colour as zero.
        val value = changePercent?.replace("%", "")?.replace("+", "")?.toDoubleOrNull() ?: return Color.rgb(109, 98, 87)
        return when {
            value > 0.0 -> Color.rgb(182, 75, 52)
            value < 0.0 -> Color.rgb(42, 122, 76)
            else -> Color.rgb(109, 98, 87)
        }
    }

    private fun scheduleRefresh(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // ELAPSED_REALTIME does not wake the device, and inexact scheduling lets the system batch
        // the alarm. The first alarm is due ten minutes after scheduling.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + REFRESH_INTERVAL_MILLIS,
            REFRESH_INTERVAL_MILLIS,
            refreshPendingIntent(context),
        )
    }

    private fun cancelRefresh(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.cancel(refreshPendingIntent(context))
    }

    /**
     * The PendingIntent is rebuilt the same way every time, so the one passed to cancel matches
     * the one that was scheduled.
     */
    private fun refreshPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MetalPriceWidgetProvider::class.java).setAction(ACTION_REFRESH)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    // Only fetch over the network while the screen is on and the device is not dozing.
    private fun canRefreshNow(context: Context): Boolean {
        // When the power service is unavailable, the refresh is skipped.
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return false
        return powerManager.isInteractive && !powerManager.isDeviceIdleMode
    }

    companion object {
        /**
         * 10 minutes, which is 600,000 ms. It is used both as the first delay and as the repeat
         * interval.
         */
        private const val REFRESH_INTERVAL_MILLIS = 10 * 60 * 1000L
        private const val REQUEST_CODE = 7821
        private const val ACTION_REFRESH = "lol.serviceme.babelchat.action.REFRESH_METAL_WIDGET"
        private const val ACTION_CACHE_UPDATED = "lol.serviceme.babelchat.action.METAL_PRICE_CACHE_UPDATED"
        private const val TAG = "MetalPriceWidget"
        private const val MINIMUM_WIDGET_WIDTH = 180
        private const val MINIMUM_WIDGET_HEIGHT = 180
        private const val DETAILED_WIDGET_WIDTH = 300
        private const val THREE_COLUMN_MIN_WIDTH = 270
        private const val EXCHANGE_MIN_HEIGHT = 190
        private const val STATUS_MIN_HEIGHT = 140
        private const val CONTENT_FIXED_HEIGHT = 22
        private const val STATUS_HEIGHT = 16
        private const val EXCHANGE_HEIGHT = 48
        private const val SMALL_ROW_HEIGHT = 36
        private const val MEDIUM_DETAILED_ROW_HEIGHT = 38
        private const val DETAILED_ROW_HEIGHT = 50
        private const val THREE_COLUMN_ROW_HEIGHT = 34
        private const val COMPACT_ROW_MARGIN = 4

        /**
         * Builds views through a bare provider instance with no broadcast attached, so the
         * snapshot is drawn directly without goAsync or the in-flight flag.
         */
        fun notifyDataChanged(context: Context, snapshot: MetalPriceSnapshot) {
            MetalPriceWidgetProvider().updateWidgets(context, snapshot)
        }

        /**
         * Lives in the companion so that every provider instance in the process shares it, since
         * each broadcast gets a new instance.
         */
        private val isRefreshInFlight = AtomicBoolean(false)
    }

    internal fun updateWidgets(context: Context, snapshot: MetalPriceSnapshot) {
        // Switches to the application context, so the caller's context is not held by the manager
        // lookups or the PendingIntents built in buildViews.
        val appContext = context.applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(appContext, MetalPriceWidgetProvider::class.java))
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(appContext, appWidgetId, snapshot))
        }
    }
}
