/*
 * Connects a team-chat member to the server named in the single argument; the clickable lines in
 * /tc info run this command.
 */
package de.obvenor.commands;

import de.obvenor.main.Main;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * /teamchat Command
 */
public class CMD_teamchat extends Command {
    public CMD_teamchat(String name) {
        super(name);
    }

    @Override
    public void execute(CommandSender commandSender, String[] arguments) {
        if (commandSender instanceof ProxiedPlayer) {
            ProxiedPlayer p = (ProxiedPlayer) commandSender;
            if(p.hasPermission("server.teamchat") || p.hasPermission("teamchat.*")) {
                // Any argument count other than one is silently ignored. An unknown server name is
                // also ignored, because getServerInfo then returns null and no connect is
                // attempted.
                if (arguments.length == 1) {
                    ServerInfo server = BungeeCord.getInstance().getServerInfo(arguments[0]);
                    if (server != null) {
                        p.connect(server);
                    }
                }
            } else {
                p.sendMessage(Main.prefix + "§cDazu hast du keine Rechte!");
            }
        } else {
            commandSender.sendMessage(Main.prefix + "§cNur für Spieler!");
        }
    }
}
