package dlr.delarosaplay.waystones.utils;

import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Utilidades para enviar mensajes a los jugadores
 * Los textos usan códigos de color con '&' que se traducen a '§'
 */
public final class MessageUtils {

    private static final Pattern COLOR_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private MessageUtils() {
    }

    /**
     * Traduce los códigos de color '&' a los del juego
     * @param text Texto con códigos '&'
     * @return Texto con códigos '§'
     */
    public static String colorize(String text) {
        return COLOR_CODE.matcher(text).replaceAll("§$1");
    }

    /**
     * Envía un mensaje con colores a un jugador (ignora mensajes nulos)
     * @param player Jugador destinatario
     * @param message Mensaje con códigos '&'
     */
    public static void sendMessage(Player player, String message) {
        if (player != null && message != null) {
            sendRawMessage(player, message);
        }
    }

    /**
     * Envía una línea tal cual, solo traduciendo los colores
     * @param player Jugador destinatario
     * @param message Línea con códigos '&'
     */
    public static void sendRawMessage(Player player, String message) {
        player.sendMessage(colorize(message));
    }
}
