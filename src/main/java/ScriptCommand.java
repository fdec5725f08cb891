/**
 * A script variable, declared by command 7 and set by command 8.
 */
public class ScriptCommand {
    String name;
    int value;
}
