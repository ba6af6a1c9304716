/*
 * Fills a layout with one row per design property of a category. Each row shows the translated
 * name, the supported value types and a preview of the current value, and tapping it opens the
 * activity's color picker. The picked value is switched between solid and gradient type as needed,
 * stored in the design and adapted into the row's value. The pager is then told to refresh its
 * previews. Properties missing from the design fall back to their default value.
 */
package pridaza.fluce.ui.designs

import android.widget.LinearLayout

import de.hdodenhof.circleimageview.CircleImageView

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.app.FluceDesignHandler
import pridaza.fluce.app.FluceDesignHandler.DesignValue
import pridaza.fluce.customizableUserinterface.CustomizableTextView

class FillCategoryTask(
    private val pager: DesignConfigurationActivity.DesignCategoryPagerAdapter,
    private val designCategories: FluceDesignHandler.DesignCategories,
    private val design: FluceDesignHandler.Design,
    private val linearLayout: LinearLayout
) : Runnable {
    override fun run() {
        // The category must have an entry in the default descriptions, or the non-null assertion
        // throws.
        val descriptions = Fluce.designHandler.defaultProperties.descriptions[designCategories]!!
        for (description in descriptions) {
            //Get the designValue (from the providedDesign (copies))
            val designValue =
                (if (design.designProperties.containsKey(description.key)) design.designProperties[description.key]!! else description.defaultDesignValue).clone()

            // Only properties whose available types include BACKGROUND_GRADIENT let the picker
            // offer a gradient.
            var gradientAllowed = description.availableDesignValueTypes.contains(DesignValue.DesignValueType.BACKGROUND_GRADIENT)

            //Inflate DesignProperty
            val designProperty =
                pager.activity.instance.layoutInflater.inflate(
                    R.layout.view_design_property,
                    null
                )

            //Build visual description
            val nameText =
                designProperty.findViewById<CustomizableTextView>(R.id.vdp_name)
            nameText.text = pager.activity.resources.getString(description.translation)

            // With two types translated as Color and Gradient, the loop gives "Color, Gradient, "
            // and the cut below leaves "Color, Gradient".
            var supportedVariants = ""
            for (value in description.availableDesignValueTypes) {
                supportedVariants += pager.activity.resources.getString(value.translation) + ", "
            }
            //Remove the trailing separator
            supportedVariants =
                supportedVariants.substring(0, supportedVariants.length - 2)

            val variantsText =
                designProperty.findViewById<CustomizableTextView>(R.id.vdp_variants)
            variantsText.text = supportedVariants

            val colorCircle =
                designProperty.findViewById<CircleImageView>(R.id.vdp_color)
            colorCircle.background = designValue.getPreviewDrawable(pager.activity.instance)

            designProperty.setOnClickListener {
                pager.activity.createColorPicker(
                    gradientAllowed,
                    designValue.clone()
                ) { newDesignValue, useGradient ->
                    pager.activity.runOnUiThread {
                        // useGradient true on a solid value makes it a gradient, and false on a
                        // gradient makes it solid; any other type is left as it is.
                        if (useGradient && newDesignValue.designValueType == DesignValue.DesignValueType.BACKGROUND_COLOR) {
                            newDesignValue.designValueType =
                                DesignValue.DesignValueType.BACKGROUND_GRADIENT
                        } else if (!useGradient && newDesignValue.designValueType == DesignValue.DesignValueType.BACKGROUND_GRADIENT) {
                            newDesignValue.designValueType =
                                DesignValue.DesignValueType.BACKGROUND_COLOR
                        }

                        //Update colors
                        pager.activity.setSaved(false)
                        val colorCircle =
                            designProperty.findViewById<CircleImageView>(R.id.vdp_color)
                        colorCircle.background =
                            newDesignValue.getPreviewDrawable(pager.activity.instance)

                        // Stored under its key so the design keeps the edited value, replacing any
                        // earlier entry for that key.
                        design.designProperties[newDesignValue.key] = newDesignValue

                        //Don't replace reference but update setting
                        designValue.adapt(newDesignValue)

                        // Runs last so the pager redraws with the design already updated.
                        pager.updateViewDesigns()
                    }
                }
            }

            // Rows are appended in the order of the descriptions.
            linearLayout.addView(designProperty)
        }
    }
}
