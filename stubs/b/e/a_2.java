/* Stand-in for the EC Line printer SDK's connect-failure callback (obfuscated b.e.a_2): a() is called when the connect fails. */
package b.e;

public interface a_2 {
  void a();
}
