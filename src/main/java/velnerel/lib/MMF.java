package velnerel.lib;

/**
 * Handle of a loaded music resource; Misc only keeps a field of this type.
 */
public class MMF {
}
