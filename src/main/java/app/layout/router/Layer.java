package app.layout.router;

/**
 * Obstacle item marker; Branch items are charged the branch crossing weight.
 */
class Layer {
   static class Branch {
   }
}
