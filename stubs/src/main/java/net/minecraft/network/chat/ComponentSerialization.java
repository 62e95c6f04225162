// Stand-in (stubs/) for the game's ComponentSerialization: the JSON codec of text components.
package net.minecraft.network.chat;

import java.net.URI;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import net.minecraft.ChatFormatting;

/**
 * Only named colours, underline and open_url click events survive; bold, italic, hover events and
 * hex colours are dropped, and a top-level JSON array, which the game reads as a text with
 * siblings, makes decode throw.
 */
public final class ComponentSerialization {
    /** A plain literal is a JSON string; otherwise {"text"|"translate", "with", "color", "underlined", "click_event", "extra"}. */
    public static final Codec<Component> CODEC = Codec.of(ComponentSerialization::encode, ComponentSerialization::decode);

    private ComponentSerialization() {
    }

    private static JsonElement encode(Component component) {
        MutableComponent mutable = component.copy();
        Style style = mutable.getStyle();
        if (mutable.literalText() != null && style.isEmpty() && mutable.getSiblings().isEmpty()) {
            return new JsonPrimitive(mutable.literalText());
        }
        JsonObject json = new JsonObject();
        if (mutable.literalText() != null) {
            json.addProperty("text", mutable.literalText());
        } else {
            json.addProperty("translate", mutable.translationKey());
            Object[] args = mutable.translationArgs();
            if (args.length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : args) {
                    with.add(arg instanceof Component nested ? encode(nested) : new JsonPrimitive(String.valueOf(arg)));
                }
                json.add("with", with);
            }
        }
        if (style.getColor() != null) {
            json.addProperty("color", style.getColor().getName());
        }
        if (style.isUnderlined()) {
            json.addProperty("underlined", true);
        }
        if (style.getClickEvent() instanceof ClickEvent.OpenUrl(URI uri)) {
            JsonObject click = new JsonObject();
            click.addProperty("action", "open_url");
            click.addProperty("url", uri.toString());
            json.add("click_event", click);
        }
        if (!mutable.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            mutable.getSiblings().forEach(sibling -> extra.add(encode(sibling)));
            json.add("extra", extra);
        }
        return json;
    }

    private static Component decode(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        JsonObject object = json.getAsJsonObject();
        MutableComponent component;
        if (object.has("translate")) {
            JsonArray with = object.has("with") ? object.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = decode(with.get(i));
            }
            component = Component.translatable(object.get("translate").getAsString(), args);
        } else {
            // Keybind, score and selector texts decode as an empty literal here.
            component = Component.literal(object.has("text") ? object.get("text").getAsString() : "");
        }
        if (object.has("color")) {
            // A hex colour finds no ChatFormatting and is skipped, where the game keeps it.
            ChatFormatting color = ChatFormatting.getByName(object.get("color").getAsString());
            if (color != null) {
                component.withStyle(color);
            }
        }
        if (object.has("underlined")) {
            boolean underlined = object.get("underlined").getAsBoolean();
            component.withStyle(style -> style.withUnderlined(underlined));
        }
        if (object.has("click_event") && object.getAsJsonObject("click_event").has("url")) {
            URI url = URI.create(object.getAsJsonObject("click_event").get("url").getAsString());
            component.withStyle(style -> style.withClickEvent(new ClickEvent.OpenUrl(url)));
        }
        if (object.has("extra")) {
            object.getAsJsonArray("extra").forEach(extra -> component.append(decode(extra)));
        }
        return component;
    }
}
