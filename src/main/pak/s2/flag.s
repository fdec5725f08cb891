8flag=flag+1
9flag>2
4三面军旗尽数夺得！,2000,false
K
a
