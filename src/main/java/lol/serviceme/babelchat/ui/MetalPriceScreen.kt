/*
 * Shows a full-screen view of metal prices that are read from the view model's state flow. A
 * summary row of exchange rates sits above two tabs, one for gold and one for copper and nickel.
 * The state snapshot goes to the selected tab's list. That list picks and orders the snapshot's
 * details, and each detail is drawn through SmmPriceRow and then MetalPriceDetailRow. Auto refresh
 * starts when the screen is first composed. Manual refreshes come from the toolbar button and from
 * the empty-state button, and both call refresh(true).
 */
package lol.serviceme.babelchat.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import lol.serviceme.babelchat.R
import lol.serviceme.babelchat.data.MetalExchangeRate
import lol.serviceme.babelchat.data.MetalPriceCatalog
import lol.serviceme.babelchat.data.MetalPriceDetail
import lol.serviceme.babelchat.data.MetalPriceSnapshot
import lol.serviceme.babelchat.data.formatChangePercent

/**
 * Collects the state with collectAsStateWithLifecycle, so collection stops while the lifecycle is
 * below started. Closing runs through onClose from both the system back gesture and the navigation
 * icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MetalPriceScreen(
    viewModel: MetalPriceViewModel,
    onClose: () -> Unit
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen tab across configuration changes. Index 0 is gold and any
    // other value shows copper and nickel.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    BackHandler(onBack = onClose)
    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition. It runs again if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { viewModel.startAutoRefresh() }

    // The refresh action is disabled while state.isLoading is true, so taps cannot start another
    // refresh during a load.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(R.string.metal_price_title),
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Medium
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(
                            ImageVector.vectorResource(R.drawable.ic_arrow_back_24px),
                            contentDescription = stringResource(R.string.action_back)
                        )
                    }
                },
                actions = {
                    IconButton(
                        onClick = { viewModel.refresh(true) },
                        enabled = !state.isLoading
                    ) {
                        Icon(
                            ImageVector.vectorResource(R.drawable.ic_refresh_24px),
                            contentDescription = stringResource(R.string.action_refresh)
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.32f))
        ) {
            // The snapshot is null until data arrives, and every child below accepts a null
            // snapshot.
            val snapshot = state.snapshot
            // A null snapshot becomes an empty list, so the summary shows no rate cells.
            ExchangeRatesSummary(snapshot?.displayExchangeRates().orEmpty())
            TabRow(selectedTabIndex = selectedTab) {
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = { Text(stringResource(R.string.metal_tab_gold)) }
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = { Text(stringResource(R.string.metal_tab_nonferrous)) }
                )
            }
            // The error text appears above the list and does not replace it, so a previous
            // snapshot stays visible under the message.
            state.errorMessage?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            if (selectedTab == 0) {
                GoldPricesContent(
                    snapshot = snapshot,
                    isLoading = state.isLoading,
                    onRefresh = { viewModel.refresh(true) }
                )
            } else {
                CopperNickelPricesContent(
                    snapshot = snapshot,
                    isLoading = state.isLoading,
                    onRefresh = { viewModel.refresh(true) }
                )
            }
        }
    }
}

/**
 * Each rate gets weight(1f), so the cells share the width equally. For example, three rates each
 * take a third of the width left after two 8dp gaps. Clip with one line cuts long names or prices
 * off without an ellipsis.
 */
@Composable
private fun ExchangeRatesSummary(rates: List<MetalExchangeRate>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        rates.forEach { rate ->
            Column (
                modifier = Modifier
                    .weight(1f)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = rate.name,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
                Text(
                    text = rate.price,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Builds three groups from the snapshot, one per MetalPriceCatalog source list, and each group
 * keeps that list's order. Each group is shown under its own header.
 */
@Composable
private fun GoldPricesContent(
    snapshot: MetalPriceSnapshot?,
    isLoading: Boolean,
    onRefresh: () -> Unit
) {
    val recovery = snapshot.orderedDetails(MetalPriceCatalog.recoverySourceCodes)
    val shanghai = snapshot.orderedDetails(MetalPriceCatalog.shExchangeSourceCodes)
    val world = snapshot.orderedDetails(MetalPriceCatalog.internationalSourceCodes)
    // The combined list is only used to decide whether to show the empty state.
    val data = recovery + shanghai + world

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // orderedDetails already gives empty lists for a null snapshot. The explicit null check is
        // what smart-casts snapshot to non-null for the SmmPriceRow receivers in the else branch.
        if (data.isEmpty() || snapshot == null) {
            item { EmptyMarketState(isLoading = isLoading, onRefresh = onRefresh) }
        } else {
            // Every header is emitted once any group has data, even if its own group is empty.
            item { MetalPriceSectionHeader("国内回收金价格") }
            // Ids are used as keys, so they must be unique across all three groups, because
            // LazyColumn rejects duplicate keys.
            items(items = recovery, key = { it.id }) { detail ->
                snapshot.SmmPriceRow(detail)
            }
            item { MetalPriceSectionHeader("上海黄金交易所") }
            items(items = shanghai, key = { it.id }) { detail ->
                snapshot.SmmPriceRow(detail)
            }
            item { MetalPriceSectionHeader("世界黄金协会") }
            items(items = world, key = { it.id }) { detail ->
                snapshot.SmmPriceRow(detail)
            }
        }
    }
}

@Composable
private fun CopperNickelPricesContent(
    snapshot: MetalPriceSnapshot?,
    isLoading: Boolean,
    onRefresh: () -> Unit
) {
    // Rows are picked by id prefix rather than by catalog codes, and they keep the snapshot's
    // order.
    val copper = snapshot?.details?.filter { it.id.startsWith("smm-copper-") }.orEmpty()
    val nickel = snapshot?.details?.filter { it.id.startsWith("smm-nickel-") }.orEmpty()
    val data = copper + nickel

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        if (data.isEmpty() || snapshot == null) {
            item { EmptyMarketState(isLoading = isLoading, onRefresh = onRefresh) }
        } else {
            item { MetalPriceSectionHeader("上海-电解铜") }
            items(items = copper, key = { it.id }) { detail ->
                snapshot.SmmPriceRow(detail)
            }
            item { MetalPriceSectionHeader("上海-电解镍 (#1)") }
            items(items = nickel, key = { it.id }) { detail ->
                snapshot.SmmPriceRow(detail)
            }
        }
    }
}

/**
 * The box is fixed at 220dp high. It shows a spinner while loading, and otherwise a no-data
 * message with a refresh button that calls onRefresh.
 */
@Composable
internal fun EmptyMarketState(isLoading: Boolean, onRefresh: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp))
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "暂无行情数据",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = onRefresh) {
                    Text(stringResource(R.string.action_refresh))
                }
            }
        }
    }
}

/**
 * The two 1dp spacers have equal weight, so they split the width left after the title and keep the
 * title centered between two rules.
 */
@Composable
private fun MetalPriceSectionHeader(title: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF9EB))
            .padding(horizontal = 16.dp)
            .height(58.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Spacer(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outlineVariant)
        )
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 17.sp
        )
        Spacer(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outlineVariant)
        )
    }
}

/**
 * Draws a name and price line. A second line holds the unit text and the change, and it appears
 * only when unit is non-empty or the change is shown.
 */
@Composable
internal fun MetalPriceDetailRow(
    detail: MetalPriceDetail,
    price: String,
    unit: String
) {
    // Codes in cngoldSourceCodes always show the change slot, with "--" when changePercent is
    // null. Other details show it only when changePercent is present.
    val showChange = MetalPriceCatalog.cngoldSourceCodes.contains(detail.productCode) ||
        detail.changePercent != null
    // formatChangePercent runs only on a non-null value, and a missing value shows as "--".
    val changePercent = detail.changePercent?.let(::formatChangePercent) ?: "--"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 32.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = detail.name,
                fontSize = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The weighted spacer takes the free width of the row, which moves the price to the
            // right end.
            Spacer(Modifier
                .width(12.dp)
                .weight(1f))
            Text(
                text = price,
                fontSize = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // When neither part applies, the second line and its 7dp gap are both skipped.
        if (unit.isNotEmpty() || showChange) {
            Spacer(Modifier.height(7.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (unit.isNotEmpty()) {
                    Text(
                        text = unit,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 17.sp,
                        maxLines = 1
                    )
                }

                // The weighted spacer still pushes the change to the right edge when no unit text
                // comes before it.
                if (showChange) {
                    Spacer(Modifier
                        .width(12.dp)
                        .weight(1f))
                    Text(
                        text = changePercent,
                        color = changeColor(detail.changePercent),
                        fontSize = 14.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Parses the raw changePercent, not the formatted text, after removing "%" and "+". For example,
 * "+1.25%" becomes 1.25 and gets the rising color, and "-0.40%" becomes -0.4 and gets the falling
 * color. "0.00%", text that cannot be parsed, and null all get the same neutral color.
 */
private fun changeColor(changePercent: String?): Color {
    val value = changePercent
        ?.replace("%", "")
        ?.replace("+", "")
        ?.toDoubleOrNull()
    return when {
        value == null -> Color(0xFF6D6257)
        value > 0 -> Color(0xFFB64B34)
        value < 0 -> Color(0xFF2A7A4C)
        else -> Color(0xFF6D6257)
    }
}

/**
 * The receiving snapshot supplies both strings. rmbPrice(detail) becomes the main price and
 * thbPrice(detail) fills the unit slot. An empty thbPrice result hides the second line unless the
 * change is shown.
 */
@Composable
internal fun MetalPriceSnapshot.SmmPriceRow(
    detail: MetalPriceDetail
) {
    MetalPriceDetailRow(
        price = rmbPrice(detail),
        unit = thbPrice(detail),
        detail = detail
    )
}

// Keeps the details from the given sources, ordered as the source codes are listed.
private fun MetalPriceSnapshot?.orderedDetails(sourceCodes: List<String>): List<MetalPriceDetail> {
    // A null receiver gives an empty list. sortedBy is stable, so details that share a code keep
    // their snapshot order. For example, codes [A, B] and details B1, A1, B2 come out as A1, B1,
    // B2.
    return this?.details
        ?.filter { it.productCode in sourceCodes }
        ?.sortedBy { detail ->
            sourceCodes.indexOf(detail.productCode).takeIf { it >= 0 } ?: Int.MAX_VALUE
        }
        .orEmpty()
}
