/*
 * On every proxy login, rebuilds the shared list of online team-chat permission holders in Main,
 * greets one hard-coded player name with the plugin version, and, for players holding a
 * join-message permission, schedules a status message one second later. The status text depends on
 * which of Main's static name lists holds the player: loggedIn, loggedOut or neither. Each status
 * message is clickable and runs either /tc logout or /tc login as the player.
 */
package de.obvenor.listener;

import de.obvenor.main.Main;

import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Registered as a proxy event listener in Main.onEnable.
 */
public class Listeners implements Listener {
	
	@EventHandler
	public void onJoin(PostLoginEvent e) {
		
		
		// Declared final so the anonymous Runnable below can capture it.
		final ProxiedPlayer p = e.getPlayer(); 
		
		// Rebuild the list of online players allowed to use the team chat
		Main.hasPermission.clear();
		
		// The list is cleared and filled again here, so it reflects only players connected at the
		// moment of this login.
		for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
			
			
			// Uses the node server.teamchat, which differs from the teamchat.* nodes checked
			// further down.
			if(all.hasPermission("server.teamchat")) {
				
				Main.hasPermission.add(all.getName());
				
				
			}
			
		}
		
		// Matched case-insensitively, so any capitalisation of this name gets the version message.
		if(p.getName().equalsIgnoreCase("ExampleDev")) {
			
				
				p.sendMessage(Main.prefix + "§aDieser Server benutzt dein Teamchat-Plugin :) ➟ Version: " + Main.getInstance().getDescription().getVersion());
				
				
			}
		
		
		
		// Either node grants the delayed status message.
		if(p.hasPermission("teamchat.joinmessage") || p.hasPermission("teamchat.*")) {
			
			// Send the team chat status one second after login
			BungeeCord.getInstance().getScheduler().schedule(Main.getInstance(), new Runnable() {
	            public void run() {
	                try {
	                    // The lists are checked in this order, so a name present in both loggedIn
	                    // and loggedOut gets the logged-in message.
	                    if (Main.loggedIn.contains(p.getName())) {
	                        final ComponentBuilder componentBuilder = new ComponentBuilder(Main.prefix + "§7Du bist im TeamChat §aeingeloggt§7! [§cAusloggen§7]");
	                        final TextComponent textComponent = new TextComponent(componentBuilder.create());
	                        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§cAusloggen").create()));
	                        // RUN_COMMAND makes the client run the command as the player when the
	                        // text is clicked.
	                        textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tc logout"));
	                        p.sendMessage(textComponent);
	                    } else if (Main.loggedOut.contains(p.getName())) {
	                        final ComponentBuilder componentBuilder = new ComponentBuilder(Main.prefix + "§7Du bist aus dem TeamChat §causgeloggt§7! [§aEinloggen§7]");
	                        final TextComponent textComponent = new TextComponent(componentBuilder.create());
	                        textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§aEinloggen").create()));
	                        textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tc login"));
	                        p.sendMessage(textComponent);
	                    }
	                    else {
	                    	
	                    	 // A name found in neither list gets this removal message, which still
	                    	 // offers a login link.
	                    	 final ComponentBuilder componentBuilder = new ComponentBuilder(Main.prefix + "§7Du bist aus dem Teamchat entfernt worden! §7[§aEinloggen§7]");
		                     final TextComponent textComponent = new TextComponent(componentBuilder.create());
		                     textComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§aEinloggen").create()));
		                     textComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tc login"));
		                     p.sendMessage(textComponent);
	                    	
	                    	
	                    }
	                }
	                catch (Exception ex) {}
	            }
	        }, 1L, TimeUnit.SECONDS);
			
		}
	}

}
