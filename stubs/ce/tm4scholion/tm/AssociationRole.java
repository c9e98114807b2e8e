/* Stand-in for the topic map library ce.tm4scholion.tm, which no registry serves: written from its callers in mane only. */
package ce.tm4scholion.tm;

public class AssociationRole {
	private final Association parent;
	private Topic type;
	private Topic player;

	AssociationRole(Association parent) {
		this.parent = parent;
	}

	public Association getParent() {
		return parent;
	}

	public Topic getType() {
		return type;
	}

	public void setType(Topic type) {
		this.type = type;
	}

	public Topic getPlayer() {
		return player;
	}

	/** Sets the player and keeps the roles played of the old and the new player in step. */
	public void setPlayer(Topic player) {
		if (this.player != null) {
			this.player.getRolesPlayed().remove(this);
		}
		this.player = player;
		if (player != null) {
			player.getRolesPlayed().add(this);
		}
	}
}
