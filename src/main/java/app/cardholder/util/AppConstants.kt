/*
 * Keeps the program's shared string constants in one object: keys for stored or passed values, two
 * database file names with the directory that holds them, product identifiers, and a few fixed
 * values. Other code reads these properties instead of repeating the literals, so each key is
 * spelled in only one place.
 */
package app.cardholder.util

import android.os.Environment

object AppConstants {
    val groupIdKey = "act_group_id"
    val actPagerPosKey = "business.card.holder.example.ru.actPagerPos"
    val editCardNameKey = "business.card.holder.example.ru.edit_card_name"
    val dbNameKey = "business.card.holder.example.ru.db_name"
    val cardIdKey = "business.card.holder.example.ru.cardId"
    val childNameKey = "business.card.holder.example.ru.childName"

    val sourceFilePathKey = "business.card.holder.example.ru.source_file_path"
    val resultFilePathKey = "business.card.holder.example.ru.result_file_path"
    val cardFileIdKey = "business.card.holder.example.ru.card_file_id"
    val categoryPositionKey = "business.card.holder.example.ru.category_position"
    val selectedActionKey = "business.card.holder.selected_action"
    /**
     * Both names include the ".db" extension and can be appended straight to databaseDirPath,
     * whose value ends with a slash.
     */
    val workDbName = "Рабочие визитки.db"
    val personalDbName = "Личные визитки.db"
    /**
     * Built from the device data directory; if that returns "/data", the result is
     * "/data/data/business.card.holder.example.ru/databases/".
     */
    val databaseDirPath = Environment.getDataDirectory().toString() +
            "/data/business.card.holder.example.ru/databases/"


    val numericId = "583920174"
    val googleClientId = "YOUR_CLIENT_ID.apps.googleusercontent.com"

    val gdriveBackupSku = "business.card.holder.example.ru.subscr.gdrive.backup"
    val phonesAdvSku = "business.card.holder.example.ru.subscr.adv.phones"
    val emailSiteSku = "business.card.holder.example.ru.subscr.email.site"
    val companyTitleAddressSku = "business.card.holder.example.ru.subscr.company.title.address"

    val premiumSubscr128Sku = "business.card.holder.example.ru.premium.subscr.1.28"
    val premiumSubscr1Sku = "business.card.holder.example.ru.premium.subscr.1"
    val premiumSinglePaymentSku = "business.card.holder.example.ru.premium.single.payment.5.12"
    val premiumRegionSku = "business.card.holder.example.ru.premium.en_4.ru_3.in_ua_by_2"

    val pagerPositionKey = "business.card.holder.example.ru.pagerPosition"
    val verticalCardKey = "business.card.holder.example.ru.verticalCard"

    /**
     * Changing any key value, rather than the property name, means reads no longer match entries
     * already written under the old string.
     */
    val addCardHelpCountKey = "ADD_CARD_HELP_COUNT"
    val ratePromptCounterKey = "rate_prompt_counter"
    val rateLaterPressedKey = "rate_later_btn_pressed"
    val updateKey = "update"

    val zeroString = "0"
    /** _id of the first Categories_list row, the default category. */
    val defaultCategoryId = "1"
}
