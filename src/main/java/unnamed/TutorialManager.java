/*
 * Runs an in-chat walkthrough of ten screens, numbered 0 to 9, covering the group, permission,
 * meta, user and editor commands. Each player's current step is kept in an in-memory map keyed by
 * UUID, and a player counts as in the tutorial exactly while a key exists. start puts the player
 * at step 0, advance moves one step forward and prints the new screen, and end removes the entry
 * with a message. clearProgress drops the entry silently. Every line is sent through sendLine or
 * sendSeparator, which pass the text to ChatFormatter.colorize.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.evteno.verge.Verge;

public class TutorialManager {

    private final Verge verge;
    /**
     * Held only in memory, with one entry per player who has started and not yet ended or been
     * cleared.
     */
    private final Map<UUID, Integer> progress = new HashMap<>();

    public TutorialManager(Verge verge) {
        this.verge = verge;
    }

    public boolean isInTutorial(Player player) {
        return progress.containsKey(player.getUniqueId());
    }

    /**
     * Returns 0 both for a player on the first screen and for one not in the tutorial, so callers
     * that must tell these apart use isInTutorial.
     */
    public int getStep(Player player) {
        return progress.getOrDefault(player.getUniqueId(), 0);
    }

    /**
     * Stores the step without printing anything or checking its range, and enters the player into
     * the tutorial if they had no entry. A value outside 0 to 9 later shows the not-found message.
     */
    public void setStep(Player player, int step) {
        progress.put(player.getUniqueId(), step);
    }

    /**
     * Restarting resets any earlier progress to step 0.
     */
    public void start(Player player) {
        progress.put(player.getUniqueId(), 0);
        showStep(player, 0);
    }

    public void end(Player player) {
        progress.remove(player.getUniqueId());
        // The closing message is sent even when the player had no entry to remove.
        sendLine(player, "&aTutorial ended. You can always start again with &f/verge tutorial");
    }

    public void advance(Player player) {
        UUID uuid = player.getUniqueId();
        // Players not in the tutorial are ignored, so advance never starts a tutorial by itself.
        if (!progress.containsKey(uuid)) return;
        int current = progress.get(uuid);
        // There is no upper bound. Advancing from step 9 stores 10, and showStep(10) falls to the
        // default branch, which tells the player to end the tutorial.
        progress.put(uuid, current + 1);
        showStep(player, current + 1);
    }

    /**
     * Takes a UUID rather than a Player, so it can be called when only the id is at hand.
     */
    public void clearProgress(UUID uuid) {
        progress.remove(uuid);
    }

    /**
     * Prints the screen for a step number without reading or changing stored progress, so a caller
     * can show any screen again.
     */
    public void showStep(Player player, int step) {
        switch (step) {
            // Cases 0 to 9 each frame their text between two separators, while the default branch
            // sends a single line without them.
            case 0:
                sendSeparator(player);
                sendLine(player, "&b&lWelcome to the Verge Tutorial!");
                sendLine(player, "");
                sendLine(player, "&7Verge is a &bpermissions management plugin &7that lets you");
                sendLine(player, "&7control what players can and cannot do on the server.");
                sendLine(player, "");
                sendLine(player, "&7In this tutorial, you will learn:");
                sendLine(player, "&8  &f- &aGroup management (create, delete, modify)");
                sendLine(player, "&8  &f- &aPermission nodes (set/unset)");
                sendLine(player, "&8  &f- &aPrefix, suffix, and weight settings");
                sendLine(player, "&8  &f- &aGroup inheritance (parents)");
                sendLine(player, "&8  &f- &aUser management");
                sendLine(player, "");
                sendLine(player, "&eType &f/verge tutorial next &eto begin!");
                sendSeparator(player);
                break;
            case 1:
                sendSeparator(player);
                sendLine(player, "&b&lStep 1: Groups Overview");
                sendLine(player, "");
                sendLine(player, "&7Groups are the foundation of Verge. Each group has:");
                sendLine(player, "&8  &f- &ePermissions &7- what members can do");
                sendLine(player, "&8  &f- &ePrefix &7- appears before name in chat");
                sendLine(player, "&8  &f- &eSuffix &7- appears after name in chat");
                sendLine(player, "&8  &f- &eWeight &7- determines hierarchy (higher = more priority)");
                sendLine(player, "&8  &f- &eParents &7- inherit permissions from other groups");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge group list");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendSeparator(player);
                break;
            case 2:
                sendSeparator(player);
                sendLine(player, "&b&lStep 2: Creating a Group");
                sendLine(player, "");
                sendLine(player, "&7Let's create a group called &f'tutorial'&7!");
                sendLine(player, "");
                // Steps 2 to 6 all act on a group literally named "tutorial", so the later steps
                // expect the group created in this one.
                sendLine(player, "&eTry it: &f/verge group tutorial create");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendSeparator(player);
                break;
            case 3:
                sendSeparator(player);
                sendLine(player, "&b&lStep 3: Setting Permissions");
                sendLine(player, "");
                sendLine(player, "&7Now set &f'verge.use' &7to &atrue &7on the tutorial group:");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge group tutorial permission set verge.use true");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendSeparator(player);
                break;
            case 4:
                sendSeparator(player);
                sendLine(player, "&b&lStep 4: Setting Prefix & Suffix");
                sendLine(player, "");
                sendLine(player, "&7Set a prefix and suffix for your group:");
                sendLine(player, "");
                // "&&f" shows a plain '&' and keeps the text white, so the code to type stays visible.
                sendLine(player, "&eTry it: &f/verge group tutorial meta setprefix \"&&fb[Tutor]\"");
                sendLine(player, "&eTry it: &f/verge group tutorial meta setsuffix \"&&f7[★]\"");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendSeparator(player);
                break;
            case 5:
                sendSeparator(player);
                sendLine(player, "&b&lStep 5: Group Weight");
                sendLine(player, "");
                sendLine(player, "&7Weight determines group priority. Higher = more priority.");
                sendLine(player, "&7Set weight to 100:");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge group tutorial meta setweight 100");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendSeparator(player);
                break;
            case 6:
                sendSeparator(player);
                sendLine(player, "&b&lStep 6: Group Inheritance (Parents)");
                sendLine(player, "");
                sendLine(player, "&7Groups can inherit permissions from other groups.");
                sendLine(player, "&7Check your group's info:");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge group tutorial info");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendSeparator(player);
                break;
            case 7:
                sendSeparator(player);
                sendLine(player, "&b&lStep 7: User Management");
                sendLine(player, "");
                sendLine(player, "&7You can also manage individual users with /verge user:");
                sendLine(player, "&8  &f- &e/verge user <player> info");
                sendLine(player, "&8  &f- &e/verge user <player> setprimary <group>");
                sendLine(player, "&8  &f- &e/verge user <player> parent add|remove <group>");
                sendLine(player, "&8  &f- &e/verge user <player> permission set|unset <node>");
                sendLine(player, "&8  &f- &e/verge user <player> meta setprefix|setsuffix <val>");
                sendLine(player, "");
                // The reader's own name is inserted so that the suggested command looks up the
                // reader.
                sendLine(player, "&eTry it: &f/verge user " + player.getName() + " info");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendSeparator(player);
                break;
            case 8:
                sendSeparator(player);
                sendLine(player, "&b&lStep 8: Web Editor");
                sendLine(player, "");
                sendLine(player, "&7Verge has a powerful &bweb editor &7to manage permissions:");
                sendLine(player, "");
                sendLine(player, "&eTry it: &f/verge editor");
                sendLine(player, "&7Then type &f/verge tutorial next &7to continue.");
                sendSeparator(player);
                break;
            case 9:
                sendSeparator(player);
                sendLine(player, "&b&lTutorial Complete!");
                sendLine(player, "");
                sendLine(player, "&aYou've learned the basics of Verge permissions!");
                sendLine(player, "");
                sendLine(player, "&7Quick recap:");
                sendLine(player, "&8  &f- &a/verge group <name> create|delete|info");
                sendLine(player, "&8  &f- &a/verge group <name> permission set|unset <node>");
                sendLine(player, "&8  &f- &a/verge group <name> meta setprefix|setsuffix|setweight");
                sendLine(player, "&8  &f- &a/verge group <name> parent add|remove <parent>");
                sendLine(player, "&8  &f- &a/verge user <player> info|setprimary|permission|parent|meta");
                sendLine(player, "&8  &f- &a/verge editor &7- Visual web editor");
                sendLine(player, "");
                // The last screen points to end rather than next, because next from here reaches
                // the default branch.
                sendLine(player, "&eType &f/verge tutorial end &eto clean up and finish.");
                sendSeparator(player);
                break;
            default:
                // Reached for any step outside 0 to 9, such as 10 after advancing past the last
                // screen, or a negative value passed to setStep.
                sendLine(player, "&cStep " + step + " not found. Type &f/verge tutorial end &cto exit.");
                break;
        }
    }

    /**
     * Sends one reminder line per step, using the same numbering as showStep; any other number
     * points to ending the tutorial.
     */
    public void showHint(Player player, int step) {
        switch (step) {
            case 0: sendLine(player, "&eHint: Type &f/verge tutorial next &eto begin!"); break;
            case 1: sendLine(player, "&eHint: Try &f/verge group list &eor &f/verge tutorial next"); break;
            case 2: sendLine(player, "&eHint: Try &f/verge group tutorial create"); break;
            case 3: sendLine(player, "&eHint: Try &f/verge group tutorial permission set verge.use true"); break;
            case 4: sendLine(player, "&eHint: Try &f/verge group tutorial meta setprefix \"&&fb[Tutor]\""); break;
            case 5: sendLine(player, "&eHint: Try &f/verge group tutorial meta setweight 100"); break;
            case 6: sendLine(player, "&eHint: Try &f/verge group tutorial info"); break;
            // As on screen 7, the hint inserts the player's name so the command targets them.
            case 7: sendLine(player, "&eHint: Try &f/verge user " + player.getName() + " info"); break;
            case 8: sendLine(player, "&eHint: Try &f/verge editor"); break;
            case 9: sendLine(player, "&eHint: Type &f/verge tutorial end &eto finish."); break;
            default: sendLine(player, "&eHint: Type &f/verge tutorial end &eto exit."); break;
        }
    }

    private void sendLine(Player player, String message) {
        // Every tutorial line gets the same tag prefix before it is colorized.
        player.sendMessage(ChatFormatter.colorize("&8[&bTutorial&8] &r" + message));
    }

    private void sendSeparator(Player player) {
        // The separator is sent without the tag prefix and frames each screen above and below.
        player.sendMessage(ChatFormatter.colorize("&8&m--&8&m----------------------------------------&8&m--"));
    }
}
