7s,0
7door,0
7box,0
7flag,0
