/* Stand-in for the EC Line printer SDK's ESC/POS settings (obfuscated b.e.a.a_2): a_3 is the justification. */
package b.e.a;

public class a_2 {
  public enum a_3 { LEFT, CENTER, RIGHT }
}
