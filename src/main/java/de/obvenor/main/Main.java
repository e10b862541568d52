/*
 * Plugin entry point that registers the tc and teamchat commands and the login listener. It also
 * holds the state shared through static fields: the team-chat name lists, the message prefix and
 * the running instance.
 */
package de.obvenor.main;

import de.obvenor.commands.CMD_tc;
import de.obvenor.commands.CMD_teamchat;
import de.obvenor.listener.Listeners;

import java.util.ArrayList;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {
	
	/**
	 * Names of players currently logged in to the team chat.
	 */
	public static ArrayList<String> loggedIn = new ArrayList<String>();
	public static ArrayList<String> loggedOut = new ArrayList<String>();
	/**
	 * Rebuilt by Listeners on each login.
	 */
	public static ArrayList<String> hasPermission = new ArrayList<String>();
	public static Main instance;
	public static String prefix = "§7[§cTeamChat§7] ";
	
	
	public void onEnable() {
		
		// Set before registration so getInstance is non-null for the commands and listeners.
		instance = this;
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new CMD_tc("tc"));
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new CMD_teamchat("teamchat"));
		BungeeCord.getInstance().getPluginManager().registerListener(this, new Listeners());
		getLogger().info("§aDas Plugin wurde erfolgreich gestartet.");
		
		
	}
	public void onDisable() {
		
		getLogger().info("§cDas Plugin wurde gestoppt.");
		
	}
	
	public static Main getInstance() {
		// Returns null until onEnable has run.
		return instance;
	}
	

}
