var player = "stand-in";
