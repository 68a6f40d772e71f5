/*
 * Static helpers turn an Item's fields into display values for the inventory screens: a drawable
 * for its type, and strings built by filling app string resources with the item's text fields. A
 * null or empty field is replaced by the localized "none" string. hasText is the emptiness test
 * shared by every builder, and the resource format strings decide the layout and markup.
 */
package com.lanveria.unity.ui.inventory;

import android.content.Context;

import com.lanveria.unity.R;
import com.lanveria.unity.orm.Item;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ItemDisplayHelper {

    /**
     * Keys are the itemType values that have icons; the static block below fills the map once and
     * the code only reads it afterwards.
     */
    private static Map<String, Integer> itemTypeIcons = new HashMap<>();

    static {
        itemTypeIcons.put("nfc_tag", R.drawable.ic_inventory_tag);
        itemTypeIcons.put("file", R.drawable.ic_inventory_file);
        itemTypeIcons.put("url", R.drawable.ic_inventory_url);
        itemTypeIcons.put("other", R.drawable.ic_inventory_other);
    }

    public static int itemTypeIconResource(Item item) {
        // itemType must be one of the four keys registered above, because the Integer returned by
        // get is unboxed to int here.
        return itemTypeIcons.get(item.itemType);
    }

    public static String quantityAndPrice(Context context, Item item) {
        String none = context.getString(R.string.none);

        // Display price
        String price = none;
        // A price of zero or below keeps the "none" text. Otherwise the symbol comes from the
        // currency of the device's default locale, not from the item.
        if (item.price > 0.0) {
            price = String.format(
                context.getString(R.string.item_price_currency),
                Currency.getInstance(Locale.getDefault()).getSymbol(),
                item.price
            );
        }

        // Example: quantity 3 with price 2.5 gives "3 @ " followed by the formatted price.
        // Quantity 0 leaves the price text alone, and quantity 3 with price 0 gives "3 @ " plus
        // the "none" string.
        if (item.quantity > 0) {
            price = item.quantity
                + " @ "
                + price;
        }

        return price;
    }

    public static String notesHtml(Context context, Item item) {
        String none = context.getString(R.string.none);
        String code = ItemDisplayHelper.hasText(item.code) ? item.code : none;
        String identifier = ItemDisplayHelper.hasText(item.identifier) ? item.identifier : none;
        String location = ItemDisplayHelper.hasText(item.location) ? item.location : none;
        String notes = ItemDisplayHelper.hasText(item.notes) ? item.notes : none;

        // Arguments go in the order code, identifier, location, notes, so the item_notes_html
        // resource must use its placeholders in that order.
        return String.format(
            context.getString(R.string.item_notes_html),
            code,
            identifier,
            location,
            notes
        );
    }

    public static String codeOrEmpty(Context context, Item item) {
        // Unlike the other builders, a missing value yields "" rather than the "none" string, and
        // the context argument is not read.
        return hasText(item.code) ? item.code : "";
    }

    public static String identifierOrEmpty(Context context, Item item) {
        return hasText(item.identifier) ? item.identifier : "";
    }

    public static String inventorySubtitle(Context context, Item item) {
        String none = context.getString(R.string.none);
        String description = ItemDisplayHelper.hasText(item.description) ? item.description : none;
        String location = ItemDisplayHelper.hasText(item.location) ? item.location : none;
        String notes = ItemDisplayHelper.hasText(item.notes) ? item.notes : none;

        return String.format(
            context.getString(R.string.inventory_list_subtitle),
            description,
            location,
            notes
        );
    }

    public static boolean hasText(String text) {
        // Whitespace counts as text, so " " returns true.
        return text != null && text.length() > 0;
    }

    public static String mobileUserNotesHtml(Context context, Item item) {
        String none = context.getString(R.string.none);
        String userNotes = ItemDisplayHelper.hasText(item.mobileUserNotes) ? item.mobileUserNotes : none;

        return String.format(
            context.getString(R.string.item_mobile_user_notes_html),
            userNotes
        );
    }

}
