/*
 * Maps TLV tag 257 to the `FourFieldIntMessage` factory so the channel codec can decode beta-club
 * sync packets. For any other tag, `findCreator` returns null. `BetaClubManager` passes the lazily
 * created shared instance to the channel transport.
 */
package handoff.betaclub;

import app.tlv.TlvCodec;
import app.tlv.TlvItem;

import protocol.FourFieldIntMessage;

import java.util.HashMap;

public final class BetaClubRegistry extends TlvCodec {
   public static volatile BetaClubRegistry instance;
   public static HashMap<Integer, TlvItem.Creator<?>> handlers = new HashMap<>();

   static {
      handlers.put(257, FourFieldIntMessage.FACTORY);
   }

   public static BetaClubRegistry getInstance() {
      if (instance == null) {
         synchronized(BetaClubRegistry.class) {
            if (instance == null) {
               instance = new BetaClubRegistry();
            }
         }
      }

      return instance;
   }

   @Override
   public final TlvItem.Creator<?> findCreator(int tag) {
      return handlers.get(tag);
   }
}
