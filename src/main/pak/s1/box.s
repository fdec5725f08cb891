8box=box+1
9box>2
4木箱全部击破！,2000,false
2
a
