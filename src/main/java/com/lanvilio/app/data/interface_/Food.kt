/*
 * Stores per-food nutrient amounts and lets callers read, scale or write them by Chinese nutrient
 * name instead of by property. The four name lookups (unit, storage key, getter, setter) accept
 * the same set of names, including three energy synonyms and two parenthesised vitamin aliases,
 * and each throws a plain Exception for any other name. The companion methods need no instance:
 * fromNameGetUnit gives a Chinese unit that fromChineseUnitToEnglishUnit turns into the suffix of
 * the matching key from getStringSqlKey. The three-argument fromNameGetElement scales a stored
 * value by a quantity, using a unit conversion only for FoodIngredientsData.
 */
package com.lanvilio.app.data.interface_

import com.lanvilio.app.data.dataClass.CookbookData
import com.lanvilio.app.data.dataClass.FoodIngredientsData
import com.lanvilio.app.data.dataClass.FoodIngredientsExpandUnit

interface Food {
    /**
     * Each property's unit is the suffix of its name, and getStringSqlKey returns these exact
     * names, so renaming a property means updating that mapping too.
     */
    var energy_kcal: Double
    var protein_g: Double
    var fat_g: Double
    var dietary_fiber_g: Double
    var vitamin_a_mcg: Double
    var carotene_mcg: Double
    var vitamin_b1_mg: Double
    var vitamin_b2_mg: Double
    var niacin_mg: Double
    var vitamin_c_mg: Double
    var vitamin_e_mg: Double
    var element_zn_mg: Double
    var element_se_mg: Double
    var element_cu_mg: Double
    var element_mn_mg: Double
    var element_mg_mg: Double
    var element_ca_mg: Double
    var element_fe_mg: Double
    var element_na_mg: Double
    var element_k_mg: Double
    var element_p_mg: Double
    var carbohydrate_g: Double
    var cholesterol_mg: Double


    companion object {
        /**
         * 中文单位转英文单位
         */
        fun fromChineseUnitToEnglishUnit(chineseUnit: String): String {
            // Only the four units produced by fromNameGetUnit are handled, so chaining the two
            // always succeeds for a name fromNameGetUnit accepts.
            return when (chineseUnit) {
                "千卡" -> "kcal"
                "克" -> "g"
                "毫克" -> "mg"
                "微克" -> "mcg"
                else -> throw Exception("没有这种中文单位: $chineseUnit")
            }
        }

        /**
         * Selenium maps to milligrams here, which matches element_se_mg, so the unit reported and
         * the stored field agree.
         */
        fun fromNameGetUnit(elementName: String): String {
            return when (elementName) {
                "热量" -> "千卡"
                "能量" -> "千卡"
                "卡路里" -> "千卡"
                "脂肪" -> "克"
                "碳水化合物" -> "克"
                "蛋白质" -> "克"
                "胆固醇" -> "毫克"
                "膳食纤维" -> "克"
                "硒" -> "毫克"
                "磷" -> "毫克"
                "钙" -> "毫克"
                "钠" -> "毫克"
                "钾" -> "毫克"
                "铁" -> "毫克"
                "铜" -> "毫克"
                "锌" -> "毫克"
                "维生素A" -> "微克"
                "维生素B1" -> "毫克"
                "维生素B2" -> "毫克"
                "维生素C" -> "毫克"
                "维生素E" -> "毫克"
                "胡萝卜素" -> "微克"
                "锰" -> "毫克"
                "镁" -> "毫克"
                "烟酸" -> "毫克"
                "维生素B2(核黄素)" -> "毫克"
                "维生素B1(硫胺素)" -> "毫克"
                else -> throw Exception("没有这种元素: $elementName")
            }
        }

        /**
         * The when is a statement with no else, so any unmatched name falls through to the throw
         * after it rather than returning.
         */
        fun getStringSqlKey(name: String): String {
            when (name) {
                "蛋白质" -> return "protein_g"
                "脂肪" -> return "fat_g"
                "膳食纤维" -> return "dietary_fiber_g"
                "维生素A" -> return "vitamin_a_mcg"
                "胡萝卜素" -> return "carotene_mcg"
                "维生素B1" -> return "vitamin_b1_mg"
                "维生素B2" -> return "vitamin_b2_mg"
                "烟酸" -> return "niacin_mg"
                "维生素C" -> return "vitamin_c_mg"
                "维生素E" -> return "vitamin_e_mg"
                "锌" -> return "element_zn_mg"
                "硒" -> return "element_se_mg"
                "铜" -> return "element_cu_mg"
                "锰" -> return "element_mn_mg"
                "镁" -> return "element_mg_mg"
                "钙" -> return "element_ca_mg"
                "铁" -> return "element_fe_mg"
                "钠" -> return "element_na_mg"
                "钾" -> return "element_k_mg"
                "磷" -> return "element_p_mg"
                "碳水化合物" -> return "carbohydrate_g"
                "胆固醇" -> return "cholesterol_mg"
                "热量" -> return "energy_kcal"
                "能量" -> return "energy_kcal"
                "卡路里" -> return "energy_kcal"
                "维生素B2(核黄素)" -> return "vitamin_b2_mg"
                "维生素B1(硫胺素)" -> return "vitamin_b1_mg"
            }
            throw Exception("没有这个元素; $name")
        }
    }

    /**
     * Several names can read the same field; for example "维生素B1" and "维生素B1(硫胺素)" both return
     * vitamin_b1_mg.
     */
    fun fromNameGetElement(elementName: String): Double {
        return when (elementName) {
            "热量" -> energy_kcal
            "能量" -> energy_kcal
            "卡路里" -> energy_kcal
            "脂肪" -> fat_g
            "碳水化合物" -> carbohydrate_g
            "蛋白质" -> protein_g
            "胆固醇" -> cholesterol_mg
            "膳食纤维" -> dietary_fiber_g
            "硒" -> element_se_mg
            "磷" -> element_p_mg
            "钙" -> element_ca_mg
            "钠" -> element_na_mg
            "钾" -> element_k_mg
            "铁" -> element_fe_mg
            "铜" -> element_cu_mg
            "锌" -> element_zn_mg
            "维生素A" -> vitamin_a_mcg
            "维生素B1" -> vitamin_b1_mg
            "维生素B2" -> vitamin_b2_mg
            "维生素C" -> vitamin_c_mg
            "维生素E" -> vitamin_e_mg
            "胡萝卜素" -> carotene_mcg
            "锰" -> element_mn_mg
            "镁" -> element_mg_mg
            "烟酸" -> niacin_mg
            "维生素B2(核黄素)" -> vitamin_b2_mg
            "维生素B1(硫胺素)" -> vitamin_b1_mg
            else -> throw Exception("没有这种元素: $elementName")
        }
    }

    /**
     * Kotlin interfaces allow private members with bodies, so this helper is only reachable
     * through the public three-argument overload.
     */
    private fun fromNameGetElement(elementName: String, zoom: Double): Double {
        return fromNameGetElement(elementName) * zoom
    }

    /**
     * 从名称获取元素
     */
    fun fromNameGetElement(elementName: String, value: Double, unit: String): Double {
        // base is the factor per unit of value; the receiver's concrete type picks how it is
        // found.
        val base = when {
            this@Food is FoodIngredientsData -> {
                // The is-check smart-casts this, which is what makes client_id readable here; the
                // conversion is divided by 100. For example, if it returned 50 and value is 2,
                // base is 0.5, zoom is 1.0, and a stored energy_kcal of 200 yields 200.
                FoodIngredientsExpandUnit.fromFoodIdAndUnitGetConversion(
                    null,
                    client_id,
                    unit
                ) / 100.0
            }

            // For CookbookData the unit argument is ignored, so the result is simply the stored
            // value times value.
            this@Food is CookbookData -> {
                1.0
            }

            else -> {
                // Any other Food implementation fails here before the name is checked, so an
                // unknown name on such a type reports the type error instead.
                throw Exception("错误的类型")
            }
        }
        // Scaling is applied after the name lookup, so an unknown elementName still throws even
        // when value is 0.
        return fromNameGetElement(elementName, value * base)
    }

    /**
     * 从名称设置元素
     */
    fun fromNameSetElement(elementName: String, value: Double) {
        // Aliases write the same field, so setting "能量" after "热量" overwrites the earlier value
        // rather than keeping both.
        when (elementName) {
            "碳水化合物" -> carbohydrate_g = value
            "硒" -> element_se_mg = value
            "磷" -> element_p_mg = value
            "钙" -> element_ca_mg = value
            "钠" -> element_na_mg = value
            "钾" -> element_k_mg = value
            "铁" -> element_fe_mg = value
            "铜" -> element_cu_mg = value
            "锌" -> element_zn_mg = value
            "锰" -> element_mn_mg = value
            "镁" -> element_mg_mg = value
            "烟酸" -> niacin_mg = value
            "热量" -> energy_kcal = value
            "能量" -> energy_kcal = value
            "卡路里" -> energy_kcal = value
            "脂肪" -> fat_g = value
            "胆固醇" -> cholesterol_mg = value
            "蛋白质" -> protein_g = value
            "膳食纤维" -> dietary_fiber_g = value
            "维生素A" -> vitamin_a_mcg = value
            "胡萝卜素" -> carotene_mcg = value
            "维生素B1" -> vitamin_b1_mg = value
            "维生素B2" -> vitamin_b2_mg = value
            "维生素C" -> vitamin_c_mg = value
            "维生素E" -> vitamin_e_mg = value
            "维生素B2(核黄素)" -> vitamin_b2_mg = value
            "维生素B1(硫胺素)" -> vitamin_b1_mg = value
            else -> throw Exception("没有这种元素: $elementName")
        }
    }
}
