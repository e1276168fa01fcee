/*
 * Supplies the ordered patch names for an update run; executePatch forwards each name unchanged to
 * SpamwarsUpdatePersonal.
 */
package zenvizo.spamwars;

public class SpamwarsUpdatePro extends SpamwarsUpdatePersonal {

	/**
	 * Array order is the application order, and each name is the key stored in SPAMWARS_UPDATE, so
	 * renaming an entry makes it run again.
	 */
	String[] patches = {
	   	"CronTriggers",
        "UpdateJsp",
        "ConfigFile+LinuxShell",
        "CheckRules",
        "GlobalManagement",
        "CheckJeefs",
        "UnicodeNames",
        "CheckJmsJar",
        "CheckRules2",
        "ChangeUserDirectories",
        "ChangeMailServer"
	};
	
	@Override
	protected int getPatchSize() {
		return patches.length;
	}

	@Override
	protected String getPatch(int n) {
		return patches[n];
	}

	@Override
	public void executePatch(String update) throws Exception {
		super.executePatch(update);
	}
}
