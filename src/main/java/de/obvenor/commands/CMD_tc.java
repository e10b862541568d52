/*
 * Handles the /tc team-chat command on a BungeeCord proxy. It first checks that the sender is a
 * player holding either team-chat permission, then dispatches on the arguments to show help, list
 * team members, change the caller's state, or broadcast a chat line. State lives in Main's shared
 * name lists: loggedIn holds members who receive messages, loggedOut holds members who stopped
 * delivery but still appear in info, and hasPermission filters who is listed. Login, logout and
 * toggle move the caller's name between these lists, and every broadcast goes only to online
 * players whose name is in loggedIn.
 */
package de.obvenor.commands;

import de.obvenor.main.Main;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * /tc Command
 */
public class CMD_tc extends Command {

    /**
     * The name is passed straight to the Command superclass, so the label that triggers this
     * handler is chosen by whoever registers it.
     */
    public CMD_tc(String name) {
        super(name);
    }

    @Override
    public void execute(CommandSender commandSender, String[] arguments) {

        // Console and other non-player senders get only a refusal, because every branch below
        // needs a ProxiedPlayer to reply to and to look up by name.
        if (commandSender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) commandSender;

            // Either permission node is enough; a player with neither sees only the no-rights
            // message.
            if (player.hasPermission("server.teamchat") || player.hasPermission("teamchat.*")) {

                // The argument count picks the mode: none shows the help box, exactly one is a
                // subcommand or a one-word message, and two or more are always joined into a
                // message.
                if (arguments.length == 0) {
                    player.sendMessage("§7§m-------------------------");
                    player.sendMessage(Main.prefix + "§7» §e/tc info");
                    player.sendMessage(Main.prefix + "§7» §e/tc login");
                    player.sendMessage(Main.prefix + "§7» §e/tc logout");
                    player.sendMessage(Main.prefix + "§7» §e/tc toggle");
                    player.sendMessage(Main.prefix + "§7» §e/tc <Nachricht>");
                    player.sendMessage("§7§m-------------------------");
                } else if (arguments.length == 1) {

                    if (arguments[0].equalsIgnoreCase("info")) {
                        player.sendMessage("§7§m-----------------------------------------------------");

                        // The online count starts from both list sizes and subtracts each entry
                        // whose name has no connected player; for example, 3 logged in plus 2
                        // logged out with one of them offline gives 5 - 1 = 4.
                        int count = Main.loggedIn.size() + Main.loggedOut.size();
                        for (int i = 0; i < Main.loggedIn.size(); i++) {
                            if(BungeeCord.getInstance().getPlayer(Main.loggedIn.get(i)) == null) {
                                count --;
                            }
                        }
                        for (int i = 0; i < Main.loggedOut.size(); i++) {
                            if(BungeeCord.getInstance().getPlayer(Main.loggedOut.get(i)) == null) {
                                count --;
                            }
                        }



                        player.sendMessage(Main.prefix + "§7Online Teammitglieder: §e" + count);
                        // The blank spacer line is sent only when there is at least one online
                        // member to list below it.
                        if(count != 0) player.sendMessage(" ");
                        // A logged-in name is printed only if that player is online and the name
                        // matches a hasPermission entry ignoring case, so logged-in names missing
                        // from hasPermission are counted above but not listed.
                        for (int i = 0; i < Main.loggedIn.size(); i++) {
                            for (int i2 = 0; i2 < Main.hasPermission.size(); i2++) {
                                if (BungeeCord.getInstance().getPlayer(Main.loggedIn.get(i)) != null) {
                                    if (Main.loggedIn.get(i).equalsIgnoreCase(Main.hasPermission.get(i2))) {
                                        // The player and server are looked up through the
                                        // hasPermission entry that matched the loggedIn name
                                        // ignoring case.
                                        ServerInfo serverInfo = BungeeCord.getInstance().getPlayer(Main.hasPermission.get(i2)).getServer().getInfo();

                                        ComponentBuilder builder = new ComponentBuilder(Main.prefix + "§e" + BungeeCord.getInstance().getPlayer(Main.hasPermission.get(i2)).getName() + " §7→ §7Status: §aEingeloggt§7, Server: §e" + serverInfo.getName());
                                        TextComponent textComponent = new TextComponent(builder.create());
                                        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§7Auf §e" + serverInfo.getName() + " §7joinen.").create()));
                                        // Clicking the line runs /teamchat with the member's
                                        // current server name, which the /teamchat command turns
                                        // into a connect to that server; the hover text advertises
                                        // this.
                                        textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/teamchat " + serverInfo.getName()));
                                        player.sendMessage(textComponent);
                                    }
                                }
                            }
                        }
                        // Same listing for members in loggedOut, differing only in the red
                        // logged-out status text.
                        for (int i = 0; i < Main.loggedOut.size(); i++) {
                            for (int i2 = 0; i2 < Main.hasPermission.size(); i2++) {
                                if (BungeeCord.getInstance().getPlayer(Main.loggedOut.get(i)) != null) {
                                    if (Main.loggedOut.get(i).equalsIgnoreCase(Main.hasPermission.get(i2))) {
                                        ServerInfo serverInfo = BungeeCord.getInstance().getPlayer(Main.hasPermission.get(i2)).getServer().getInfo();

                                        ComponentBuilder builder = new ComponentBuilder(Main.prefix + "§e" + BungeeCord.getInstance().getPlayer(Main.hasPermission.get(i2)).getName() + " §7→ §7Status: §cAusgeloggt§7, Server: §e" + serverInfo.getName());
                                        TextComponent textComponent = new TextComponent(builder.create());
                                        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§7Auf §e" + serverInfo.getName() + " §7joinen.").create()));
                                        textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/teamchat " + serverInfo.getName()));
                                        player.sendMessage(textComponent);
                                    }
                                }
                            }
                        }


                        player.sendMessage("§7§m-----------------------------------------------------");
                    } else if (arguments[0].equalsIgnoreCase("login")) {

                        // Login is refused without a broadcast when the name is already in
                        // loggedIn, so repeating it adds no duplicate entry.
                        if (!Main.loggedIn.contains(player.getName())) {
                            Main.loggedIn.add(player.getName());
                            // The name leaves loggedOut, so a member is not in both lists after a
                            // login.
                            if(Main.loggedOut.contains(player.getName())) {
                                Main.loggedOut.remove(player.getName());
                            }
                            player.sendMessage(Main.prefix + "§7Du hast dich §aerfolgreich §7eingeloggt.");
                        } else {
                            player.sendMessage(Main.prefix + "§7Du bist §cbereits §7eingeloggt.");
                            return;
                        }

                        // The caller is already in loggedIn at this point, so the join notice also
                        // reaches the caller along with every other online logged-in member.
                        for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                            if (Main.loggedIn.contains(all.getName())) {
                                all.sendMessage(Main.prefix + "§e" + player.getName() + " §ahat sich eingeloggt.");
                            }
                        }
                    } else if (arguments[0].equalsIgnoreCase("logout")) {

                        // The name is removed from loggedIn before the broadcast, so the caller
                        // does not receive their own logout notice; it is added to loggedOut at
                        // most once, which keeps them listed in info.
                        if (Main.loggedIn.contains(player.getName())) {
                            Main.loggedIn.remove(player.getName());
                            if (!Main.loggedOut.contains(player.getName())) {
                                Main.loggedOut.add(player.getName());
                            }
                            player.sendMessage(Main.prefix + "§7Du hast dich §aerfolgreich §7ausgeloggt.");
                        } else {
                            player.sendMessage(Main.prefix + "§7Du bist §cbereits §7ausgeloggt.");
                            return;
                        }

                        // Recipients are online players still in loggedIn, which no longer
                        // includes the caller.
                        for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                            if (Main.loggedIn.contains(all.getName())) {
                                all.sendMessage(Main.prefix + "§e" + player.getName() + " §chat sich ausgeloggt.");
                            }
                        }
                    } else if (arguments[0].equalsIgnoreCase("toggle")) {

                        // Toggle drops the name from both lists, so afterwards the member neither
                        // receives messages nor appears in info; a later login adds them back to
                        // loggedIn. Any exception from the removals is ignored.
                        if (Main.loggedIn.contains(player.getName()) || Main.loggedOut.contains(player.getName())) {
                            try {
                                Main.loggedIn.remove(player.getName());
                                Main.loggedOut.remove(player.getName());
                            } catch(Exception e) {}
                        } else {
                            player.sendMessage(Main.prefix + "§7Du bist bereits aus der TeamChat-Liste §centfernt.");
                            return;
                        }

                        // This broadcast reuses the logout text and reaches only the remaining
                        // logged-in members.
                        for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                            if (Main.loggedIn.contains(all.getName())) {
                                all.sendMessage(Main.prefix + "§e" + player.getName() + " §chat sich ausgeloggt.");
                            }
                        }

                        player.sendMessage(Main.prefix + "§7Du bist aus der TeamChat Liste §centfernt §7und bekommst keine Nachrichten mehr!");

                    } else if (arguments.length == 1) {

                        // A single word that matches none of the subcommands reaches this point
                        // and is sent as is. Only callers in loggedIn may send, and the recipients
                        // are online players in loggedIn, including the caller.
                        if (Main.loggedIn.contains(player.getName())) {
                            String msg = arguments[0];

                            for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                                if (Main.loggedIn.contains(all.getName())) {
                                    all.sendMessage(Main.prefix + "§e" + player.getName() + " §7➟ §7" + msg);
                                }
                            }
                        } else {
                            player.sendMessage(Main.prefix + "§7Du bist nicht eingeloggt.");
                        }
                    }
                } else if (arguments.length >= 1) {
                    if (Main.loggedIn.contains(player.getName())) {
                        String msg = "";

                        // Each word is prefixed with a space, so "/tc hello all" builds " hello
                        // all"; that leading space is why the format below has no space after the
                        // arrow.
                        for (int i = 0; i < arguments.length; i++) {
                            msg = msg + " " + arguments[i];
                        }

                        for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                            if (Main.loggedIn.contains(all.getName())) {
                                all.sendMessage(Main.prefix + "§e" + player.getName() + " §7➟§7" + msg);
                            }
                        }
                    } else {
                        player.sendMessage(Main.prefix + "§7Du bist nicht eingeloggt.");
                    }
                }
            } else {
                player.sendMessage(Main.prefix + "§cDazu hast du keine Rechte!");
            }
        } else {
            // Non-player senders get this refusal.
            commandSender.sendMessage(Main.prefix + "§cNur für Spieler!");
        }
    }
}
