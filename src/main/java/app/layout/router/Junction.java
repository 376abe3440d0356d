package app.layout.router;

/**
 * Obstacle item marker charged the junction crossing weight.
 */
class Junction {
}
