/*
 * Builds extra settings cards from an array of groups and inserts them into a container at
 * consecutive positions starting at startIndex. Each card is inflated with its own margins, then
 * gets an optional title and one themed button per group entry, and each button opens that entry's
 * url when clicked. The created cards are returned in group order.
 */
@file:JvmName("SettingsExtraGroupsConfigurator")

package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.support.v7.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewGroup
import fi.selbenix.richiekit.CommonIntentLauncher

/**
 * Group i goes to container index startIndex + i, so the cards keep array order. An empty array
 * adds nothing and returns an empty list. startIndex must lie within 0..childCount, or addView
 * throws.
 */
fun configureExtraGroups(extraGroups: Array<out SettingsViewGroup>, container: ViewGroup, startIndex: Int,
                         inflater: LayoutInflater): List<View> {
    val createdCards = mutableListOf<View>()

    val resources: Resources = container.resources
    var indexOffset = 0

    for ((buttons, title) in extraGroups) {
        // The card is attached to the container before its title and buttons are filled in, so it
        // already has its place when they are added.
        val view: View = configureCardView(inflater, resources).apply { container.addView(this, startIndex + indexOffset) }
                .apply { configureTitle(title, this) }
                .apply { configureButtons(this, buttons, container, resources) }
        indexOffset++

        createdCards.add(view)
    }

    return createdCards
}

private fun configureCardView(inflater: LayoutInflater, resources: Resources): View {
    // The card is inflated with a null parent, so its LinearLayout params are set here by hand:
    // side and top margins, and no bottom margin.
    val view: View = inflater.inflate(R.layout.m_view_extra_settings_card, null)

    view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).also { params ->
        params.setMargins(resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
                resources.getDimension(R.dimen.m_activity_vertical_margin).toInt(),
                resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
                0)
    }

    return view
}

private fun configureTitle(title: String?, view: View) {
    // A null title changes nothing, so the title view keeps whatever visibility the layout gives
    // it.
    title?.let {
        view.findViewById<TextView>(R.id.extra_settings_title)?.apply {
            text = title
            visibility = View.VISIBLE
        }
    }
}

private fun configureButtons(view: View, buttons: Array<out SettingsViewButton>, container: ViewGroup, resources: Resources) {
    // The !! throws if the card layout has no view with this id.
    val cardViewContainer: ViewGroup = view.findViewById<ViewGroup>(R.id.m_extra_settings_card_view_container)!!

    for ((label, _, url) in buttons) {
        // ContextThemeWrapper applies the button style to the button. The click listener reads
        // container.context when the click happens, not when the button is built.
        Button(ContextThemeWrapper(container.context, R.style.Maggio_Button)).apply {
            text = label
            setOnClickListener { CommonIntentLauncher.openUrl(url, container.context) }

            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).also { params ->
                params.setMargins(resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
                        resources.getDimension(R.dimen.m_card_button_vertical_margin).toInt(),
                        resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
                        0)
            }
        }.also {
            cardViewContainer.addView(it)
        }
    }
}
