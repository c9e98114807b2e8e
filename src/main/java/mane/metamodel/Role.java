package mane.metamodel;

/**
 * A role of an association; a RootRole holds its concrete roles.
 */
public class Role {

	private String roleName;

	public Role(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleName() {
		return roleName;
	}
}
