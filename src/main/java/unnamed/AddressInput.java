package unnamed;

/**
 * The address being edited.
 */
public class AddressInput {
    public String text;
}
