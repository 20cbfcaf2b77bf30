/*
 * Sends one text message on a background thread that starts as soon as a sender is built. The
 * caller polls finished and failed. finished becomes true once sending succeeds or fails, and
 * failed marks an exception, no text message from the connection, or a send that returned too
 * fast. Text and address are static, so each new sender replaces the values an earlier sender's
 * thread reads.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
   public boolean finished;
   private Thread worker;
   private static String payload;
   private static String address;
   public boolean failed;

   public SmsSender(String message, String num) {
      String numFull = "sms://" + num;
      payload = message;
      this.finished = false;
      address = numFull;
      this.failed = false;
      this.worker = new Thread(this);
      this.worker.start();
   }

   public final void run() {
      MessageConnection mc = null;
      String numFull = address;
      String message = null;

      try {
         mc = (MessageConnection)Connector.open(numFull);
         TextMessage textmsg = (TextMessage)mc.newMessage("text");
         if (mc.newMessage("text") != null && mc instanceof MessageConnection) {
            long t0 = System.currentTimeMillis();
            textmsg.setAddress(numFull);
            textmsg.setPayloadText(payload);

            mc.send(textmsg);
            long t1 = System.currentTimeMillis();
            // a send that returns in under 200 ms is treated as failed
            if (t1 - t0 < 200L) {
               this.failed = true;
            }

            this.finished = true;
         } else {
            this.failed = true;
            this.finished = true;
            return;
         }
      } catch (Exception e) {
         this.failed = true;
         this.finished = true;
         return;
      }

      // The connection is closed after finished is already true, so a close failure can set failed
      // after finished.
      if (mc != null) {
         try {
            mc.close();
         } catch (Exception e) {
            this.failed = true;
            return;
         }

         address = null;
         payload = null;
      }
   }
}
