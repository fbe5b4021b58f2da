/*
 * Holds a group client's address and name, both set by the constructor.
 */
package app.callback;

public final class GcInfo {
  public String address;
  public String name;

  public GcInfo(String address, String name){
    this.name = name;
    this.address = address;
  }
}
