package unnamed;

public class StarCatalog {
	public boolean advance() { return false; }
}
