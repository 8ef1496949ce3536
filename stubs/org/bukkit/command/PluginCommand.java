// Stand-in for org.bukkit.command.PluginCommand of the Bukkit API (stubs/, see README): a plugin.yml command.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) {
        super(name, usage);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.tabCompleter = completer; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
}
