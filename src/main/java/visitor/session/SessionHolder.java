/*
 * Holds one mutable JWT token, which stays null until setToken is called, with no synchronization.
 */
package visitor.session;

import com.zoho.livechat.android.modules.jwt.domain.entities.JwtToken;

public final class SessionHolder {
   private JwtToken token;

   public final JwtToken getToken() {
      return this.token;
   }

   public final void setToken(JwtToken token) {
      this.token = token;
   }
}
